/*
 * Declares the Retrofit endpoints for the mobile session, origins, app update, wallet, catalog,
 * top-up, upload, generation jobs and push tokens. Each one is a suspend function whose JSON body
 * is mapped by whichever converter the Retrofit instance installs. The paths have no leading
 * slash, so they resolve under the base URL's own path rather than replacing it. A non-2xx
 * response is thrown by Retrofit as an exception instead of being returned.
 */
package ru.welverix.studio.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface StudioApi {

    @POST("videos/api/mobile/session/claim")
    suspend fun claim(@Body body: AuthClaimRequest): SessionResponse

    @POST("videos/api/mobile/session/claim-provider")
    suspend fun claimProvider(@Body body: AuthProviderClaimRequest): SessionResponse

    @GET("videos/api/mobile/session")
    suspend fun session(): SessionResponse

    @POST("videos/api/mobile/logout")
    suspend fun logout(): ErrorEnvelope

    @GET("videos/api/mobile/origins")
    suspend fun origins(): OriginsResponse

    @GET("api/studio/app-update")
    suspend fun appUpdate(): AppUpdateInfo

    @GET("api/studio/me")
    suspend fun me(): WalletResponse

    @GET("api/studio/catalog")
    suspend fun catalog(): CatalogResponse

    @POST("api/studio/topup/check")
    suspend fun checkTopup(@Body body: TopupCheckRequest): TopupCheckResponse

    @POST("api/studio/topup")
    suspend fun topup(@Body body: TopupRequest): TopupResponse

    /**
     * Sends the image as one multipart part, and the caller builds that part with its form name
     * and media type.
     */
    @Multipart
    @POST("api/studio/upload")
    suspend fun upload(@Part image: MultipartBody.Part): UploadResponse

    /**
     * A null kind or offset is left out of the query string entirely, and limit is 30 when not
     * given.
     */
    @GET("api/studio/jobs")
    suspend fun jobs(
        @Query("limit") limit: Int = 30,
        @Query("kind") kind: String? = null,
        @Query("offset") offset: Int? = null,
    ): JobsResponse

    /**
     * Retrofit URL-encodes the id into this path segment.
     */
    @GET("api/studio/jobs/{id}")
    suspend fun job(@Path("id") id: String): JobResponse

    @POST("api/studio/jobs/delete")
    suspend fun deleteJobs(@Body body: DeleteJobsRequest): DeleteJobsResponse

    @POST("api/studio/jobs/{id}/regenerate")
    suspend fun regenerate(@Path("id") id: String): JobResponse

    @POST("api/studio/generate/image")
    suspend fun generateImage(@Body body: ImageGenerateRequest): JobResponse

    @POST("api/studio/generate/video")
    suspend fun generateVideo(@Body body: VideoGenerateRequest): JobResponse

    @POST("api/studio/push/register")
    suspend fun registerPushToken(@Body body: PushTokenRequest): ErrorEnvelope

    @POST("api/studio/push/unregister")
    suspend fun unregisterPushToken(@Body body: PushTokenRequest): ErrorEnvelope
}
