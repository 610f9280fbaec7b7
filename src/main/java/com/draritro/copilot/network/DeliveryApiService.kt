/*
 * Declares the app's HTTP endpoints as a Retrofit interface, grouped by feature. Every call is a
 * suspend function that returns Response<T>, so an HTTP error status comes back as a Response
 * rather than an exception. Callers must check the status and the nullable body themselves. Paths
 * have no leading slash, so they resolve against the base URL's own path, and that URL must end
 * with "/".
 */
package com.draritro.copilot.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface com todos os endpoints da API.
 */
interface DeliveryApiService {

    // ─── Auth ──────────────────────────────────────────────────────────────────

    @POST("api/v1/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    /**
     * Returns the same AuthResponse type as register, so callers can handle both replies in one
     * way.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    // ─── Analyze ───────────────────────────────────────────────────────────────

    @POST("api/v1/delivery/analyze")
    suspend fun analyzeDelivery(
        @Body request: DeliveryAnalyzeRequest
    ): Response<DeliveryAnalyzeResponse>

    // ─── Delivery History ───────────────────────────────────────────────────────

    @GET("api/v1/delivery/history")
    suspend fun getDeliveryHistory(): Response<List<DeliveryHistoryItemDto>>

    // ─── System ────────────────────────────────────────────────────────────────

    @GET("api/v1/system/version")
    suspend fun checkAppVersion(
        @Query("versionCode") versionCode: Int? = null,
        @Query("versionName") versionName: String? = null
    ): Response<AppVersionCheckDto>

    /**
     * The report is sent as the JSON body, and the created report comes back in the response.
     */
    @POST("api/v1/reports")
    suspend fun submitReport(
        @Body request: CreateAppReportRequest
    ): Response<AppReportResponseDto>

    // ─── Subscription ──────────────────────────────────────────────────────────

    @GET("api/v1/subscription/status")
    suspend fun getSubscriptionStatus(): Response<SubscriptionStatusDto>

    // ─── Payments ──────────────────────────────────────────────────────────────

    @POST("api/v1/payments/create-pix")
    suspend fun createPix(
        @Body request: CreatePixOrderRequest
    ): Response<PixPaymentResultDto>

    /**
     * The Long id is written into the {paymentId} path segment. For example, 42 requests
     * api/v1/payments/status/42.
     */
    @GET("api/v1/payments/status/{paymentId}")
    suspend fun checkPaymentStatus(
        @Path("paymentId") paymentId: Long
    ): Response<PaymentStatusResultDto>

    // ─── Dashboard ─────────────────────────────────────────────────────────────

    @GET("api/v1/user/dashboard")
    suspend fun getDashboardSummary(): Response<DashboardSummaryDto>

    // ─── Vehicle profile ───────────────────────────────────────────────────────

    @GET("api/v1/user/vehicle")
    suspend fun getVehicle(): Response<VehicleProfileDto>

    /**
     * Saving uses POST here, while preferences use PUT. The reply has the same DTO shape as the
     * request.
     */
    @POST("api/v1/user/vehicle")
    suspend fun saveVehicle(
        @Body vehicle: VehicleProfileDto
    ): Response<VehicleProfileDto>

    // ─── User preferences ──────────────────────────────────────────────────────

    @GET("api/v1/user/preferences")
    suspend fun getPreferences(): Response<UserPreferencesDto>

    /**
     * The whole preferences object is sent as the body.
     */
    @PUT("api/v1/user/preferences")
    suspend fun updatePreferences(
        @Body preferences: UserPreferencesDto
    ): Response<UserPreferencesDto>

    // ─── Radar Colaborativo — Mapa ───────────────────────────────────────────

    @GET("api/v1/radar/map-data")
    suspend fun getRadarMapData(
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null
    ): Response<RadarMapDataResponse>

    /**
     * Each heartbeat is a separate POST built from the request object.
     */
    @POST("api/v1/radar/presence/heartbeat")
    suspend fun sendPresenceHeartbeat(
        @Body request: CourierHeartbeatRequest
    ): Response<HeartbeatResponse>

    // ─── Radar Colaborativo — Reviews ───────────────────────────────────────

    @GET("api/v1/radar/restaurants/{restaurantId}/reviews")
    suspend fun getReviewsByRestaurantId(
        @Path("restaurantId") restaurantId: String
    ): Response<RestaurantReviewSummaryDto>

    /**
     * Retrofit URL-encodes the name as a query value, so spaces and accents are safe to pass.
     */
    @GET("api/v1/radar/restaurants/reviews-by-name")
    suspend fun getReviewsByRestaurantName(
        @Query("name") name: String
    ): Response<RestaurantReviewSummaryDto>

    /**
     * Returns the single review the server created.
     */
    @POST("api/v1/radar/reviews")
    suspend fun createRestaurantReview(
        @Body request: CreateRestaurantReviewRequest
    ): Response<RestaurantReviewDto>

    /**
     * With Response<Unit>, there is no useful body, so only the status code shows whether the
     * upvote worked.
     */
    @POST("api/v1/radar/reviews/{reviewId}/upvote")
    suspend fun upvoteReview(
        @Path("reviewId") reviewId: String
    ): Response<Unit>

    // ─── SOS Colaborativo ───────────────────────────────────────────────────────

    @POST("api/v1/radar/sos/trigger")
    suspend fun triggerSos(
        @Body request: TriggerSosRequest
    ): Response<SosAlertResponse>

    /**
     * Takes no arguments, so the client does not pick which alert to cancel.
     */
    @POST("api/v1/radar/sos/cancel")
    suspend fun cancelSos(): Response<Unit>

    /**
     * Unlike getRadarMapData, lat and lng are required here. Retrofit leaves out null query
     * values, but these can never be null. If radiusKm is omitted, the request sends
     * radiusKm=10.0.
     */
    @GET("api/v1/radar/sos/nearby")
    suspend fun getNearbySos(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radiusKm") radiusKm: Double = 10.0
    ): Response<List<SosAlertResponse>>

    /**
     * Returns a single alert, not a list like getNearbySos.
     */
    @GET("api/v1/radar/sos/my-active")
    suspend fun getMyActiveSos(): Response<SosAlertResponse>

    // ─── Delivery Lifecycle ───────────────────────────────────────────────────

    @POST("api/v1/delivery/lifecycle")
    suspend fun sendLifecycleEvent(
        @Body event: DeliveryLifecycleEventDto
    ): Response<Unit>

    /**
     * Sends all events as one JSON array in a single request. An empty list sends [].
     */
    @POST("api/v1/delivery/lifecycle/batch")
    suspend fun sendLifecycleBatch(
        @Body events: List<DeliveryLifecycleEventDto>
    ): Response<Unit>
}
