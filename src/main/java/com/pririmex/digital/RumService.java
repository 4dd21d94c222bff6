/*
 * Retrofit endpoint posting a RumPayload as the body to /rum/global.
 */
package com.pririmex.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface RumService {

    @POST("/rum/global")
    Call<Void> postGlobalRum(@Body RumPayload rumPayload);
}
