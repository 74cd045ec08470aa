/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public enum ARACADEMY_ERROR_ENUM {
    ARACADEMY_OK,
    ARACADEMY_ERROR,
    ARACADEMY_ERROR_MANAGER,
    ARACADEMY_ERROR_BAD_PARAMETER,
    ARACADEMY_ERROR_REQUEST_CONNECTION,
    ARACADEMY_ERROR_REQUEST_AUTHENTICATION,
    ARACADEMY_ERROR_REQUEST_CANCELED,
    ARACADEMY_ERROR_REQUEST_BAD_REQUEST,
    ARACADEMY_ERROR_UPLOADER_WRONG_JSON_FORMAT
}
