/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public interface ARAcademyAuthGetPilotByUsernameListener {
    void onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model);
}
