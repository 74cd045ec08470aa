package com.renrinix.freeflight.piloting.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import com.renrinix.freeflight.R;

/**
 * The take-off / landing button. Its state picks the label and the command run on click:
 * 1 take off, 2 land, 3 cancel the hand take-off, 4 land while looking at the pilot, 5 stop
 * following, 6 hand launch ready, 7 follow, 8 cancel move-to, 9 stop point of interest.
 */
public class DroneFlyingButtonView extends Button {

    /**
     * The command run by the button in a state.
     */
    public interface FlyingCommand {
        void execute();
    }

    @NonNull
    private final SparseArray<FlyingCommand> mCommands = new SparseArray<>();

    private int mState = 0;

    public DroneFlyingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final FlyingCommand command = mCommands.get(mState);
                if (command != null) {
                    command.execute();
                }
            }
        });
        setState(0);
    }

    public void attachAction(int state, @Nullable FlyingCommand command) {
        mCommands.put(state, command);
    }

    public void setState(int state) {
        mState = state;
        final int text;
        switch (state) {
            case 1:
            case 6:
                text = R.string.piloting_take_off;
                break;
            case 2:
            case 4:
                text = R.string.piloting_land;
                break;
            case 5:
                text = R.string.follow_me_stop_follow;
                break;
            case 3:
                text = R.string.piloting_cancel;
                break;
            case 7:
                text = R.string.piloting_follow;
                break;
            case 8:
                text = R.string.piloting_cancel_move_to;
                break;
            case 9:
                text = R.string.piloting_stop_poi;
                break;
            default:
                text = R.string.piloting_take_off;
                break;
        }
        setText(text);
        setEnabled(state != 0);
    }
}
