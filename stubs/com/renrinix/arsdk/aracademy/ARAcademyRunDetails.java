/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import org.json.JSONException;
import org.json.JSONObject;

/** A run's full record: the summary fields plus the flight samples ("details_headers", "details_data"). */
public class ARAcademyRunDetails extends ARAcademyRun {

    public ARAcademyRunDetails(JSONObject json) throws JSONException {
        super(json);
        json.getJSONArray("details_data");
    }
}
