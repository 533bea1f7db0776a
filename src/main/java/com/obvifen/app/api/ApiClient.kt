/*
 * Wraps the host's REST API in blocking calls that each return an ApiResult instead of throwing.
 * Every endpoint method builds an OkHttp Request, mostly through authed, which joins the trimmed
 * baseUrl to a path and adds the Bearer header. It then hands that request to execute with a
 * lambda that decodes a 2xx body using the shared lenient Json. List endpoints go through
 * listInstances or listAll, which keep requesting pages until the server total is reached, a page
 * comes back empty, or a page cap is hit. The client stores no token: login returns one, and
 * callers pass it into every other call.
 */
package com.obvifen.app.api

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authenticated ObviFen REST client (Bearer token).
 *
 * Blocking OkHttp via `execute`, `kotlinx.serialization` with
 * `ignoreUnknownKeys`, and a sealed [ApiResult] so callers never catch
 * transport exceptions. Paged list endpoints are fetched page by page so the
 * UI sees full lists.
 */
class ApiClient(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {

    /**
     * Shared by all encoding and decoding, so fields the server adds are dropped rather than
     * turned into a ParseError, while missing required fields still fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Exchange credentials for a bearer token. */
    fun login(email: String, password: String, remember: Boolean = true): ApiResult<TokenResponse> {
        // The remember flag travels inside the LoginRequest body, and this is the one call sent
        // without an Authorization header.
        val body = json
            .encodeToString(LoginRequest.serializer(), LoginRequest(email, password, remember))
            .toRequestBody(JSON_MEDIA_TYPE)
        // Builds the URL by hand instead of through authed, because no token exists yet.
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/auth/token")
            .post(body)
            .build()
        // A rejected login comes back as HttpError carrying the status code and any message from
        // the error body.
        return execute(request) { raw -> json.decodeFromString(TokenResponse.serializer(), raw) }
    }

    /** GET /api/v1/instances, auto-paginated until [InstancesResponse.total] is met or the page cap is hit. */
    fun listInstances(token: String): ApiResult<InstancesResponse> {
        // Collects items across pages; the final result is a copy of the last page's response with
        // this combined list swapped in, so total and any other fields come from that last page.
        val items = mutableListOf<Instance>()
        // Pages are 1-based.
        var page = 1
        while (true) {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/v1/instances?per_page=$PER_PAGE&page=$page")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val result = execute(request) { raw ->
                json.decodeFromString(InstancesResponse.serializer(), raw)
            }
            // A failing page ends the whole listing and returns that failure; items already
            // gathered are dropped.
            if (result !is ApiResult.Success) return result
            items += result.value.items
            // With total 250 and PER_PAGE 100, pages give 100, 200 and then 250 items, so the loop
            // stops after three requests. The empty-page check ends the loop if total overstates
            // what the server actually returns.
            if (items.size >= result.value.total || result.value.items.isEmpty()) {
                return ApiResult.Success(result.value.copy(items = items))
            }
            // At the cap of 10 pages, at most 1000 items are returned, as a plain Success with
            // nothing marking the list as cut short.
            if (page >= INSTANCES_MAX_PAGES) {
                return ApiResult.Success(result.value.copy(items = items))
            }
            page += 1
        }
    }

    /**
     * trimEnd stops a base URL that ends in a slash from producing a double slash before the path;
     * the token is inserted as given.
     */
    private fun authed(path: String, token: String): Request.Builder =
        Request.Builder().url("${baseUrl.trimEnd('/')}$path").header("Authorization", "Bearer $token")

    /**
     * Every JSON request body shares the utf-8 media type from the companion.
     */
    private fun jsonBody(payload: String): RequestBody = payload.toRequestBody(JSON_MEDIA_TYPE)

    /** Run a request whose 2xx body we don't care about (204s, void endpoints). */
    private fun executeUnit(request: Request): ApiResult<Unit> = execute(request) { }

    /** Auto-paging list helper for simple instance-scoped resources. */
    private inline fun <reified T> listAll(token: String, path: String): ApiResult<List<T>> {
        // Works like listInstances but returns only the item list. It is inline and reified so
        // that Paged<T> can be decoded for each element type.
        val items = mutableListOf<T>()
        var page = 1
        while (true) {
            // Picks the query separator: a path that already has a query such as "?x=1" gets
            // "&per_page=…" appended, and any other path gets "?per_page=…".
            val sep = if (path.contains('?')) "&" else "?"
            val request = authed("$path${sep}per_page=$PER_PAGE&page=$page", token).get().build()
            val result = execute(request) { raw ->
                json.decodeFromString<Paged<T>>(raw)
            }
            // Any failing page returns that failure straight away and drops the items gathered so
            // far.
            if (result !is ApiResult.Success) return result as ApiResult<List<T>>
            items += result.value.items
            // The same stop rules as listInstances, but capped at 20 pages, so at most 2000 items.
            if (items.size >= result.value.total || result.value.items.isEmpty() || page >= LIST_MAX_PAGES) {
                return ApiResult.Success(items)
            }
            // The page only advances once all three stop checks have failed.
            page += 1
        }
    }

    // ---- instances ----

    fun getInstance(token: String, id: Long): ApiResult<Instance> =
        execute(authed("/api/v1/instances/$id", token).get().build()) { raw ->
            json.decodeFromString(Instance.serializer(), raw)
        }

    /**
     * The InstancePatch serializer decides which fields are sent, and the reply is decoded as the
     * instance the server now holds.
     */
    fun patchInstance(token: String, id: Long, patch: InstancePatch): ApiResult<Instance> =
        execute(
            authed("/api/v1/instances/$id", token)
                .patch(jsonBody(json.encodeToString(InstancePatch.serializer(), patch)))
                .build(),
        ) { raw -> json.decodeFromString(Instance.serializer(), raw) }

    /** Rotate the instance's resolver token. Returns the updated instance. */
    fun rotateResolverToken(token: String, id: Long): ApiResult<Instance> =
        execute(
            authed("/api/v1/instances/$id/resolver-token", token)
                .post(ByteArray(0).toRequestBody(null))
                .build(),
        ) { raw -> json.decodeFromString(Instance.serializer(), raw) }

    // ---- categories ----

    fun categoryCatalog(token: String): ApiResult<CategoryCatalog> =
        execute(authed("/api/v1/categories", token).get().build()) { raw ->
            json.decodeFromString(CategoryCatalog.serializer(), raw)
        }

    /**
     * Category and service preferences both decode into the same PrefsResponse type.
     */
    fun instanceCategories(token: String, id: Long): ApiResult<PrefsResponse> =
        execute(authed("/api/v1/instances/$id/categories", token).get().build()) { raw ->
            json.decodeFromString(PrefsResponse.serializer(), raw)
        }

    /**
     * The body is a string template; a Kotlin Boolean renders as true or false, so it is valid
     * JSON. code is put into the path without encoding.
     */
    fun setCategory(token: String, id: Long, code: String, enabled: Boolean): ApiResult<ToggleResponse> =
        execute(
            authed("/api/v1/instances/$id/categories/$code", token)
                .put(jsonBody("""{"enabled":$enabled}""")).build(),
        ) { raw -> json.decodeFromString(ToggleResponse.serializer(), raw) }

    // ---- services ----

    fun serviceCatalog(token: String): ApiResult<ServiceCatalog> =
        execute(authed("/api/v1/services", token).get().build()) { raw ->
            json.decodeFromString(ServiceCatalog.serializer(), raw)
        }

    fun instanceServices(token: String, id: Long): ApiResult<PrefsResponse> =
        execute(authed("/api/v1/instances/$id/services", token).get().build()) { raw ->
            json.decodeFromString(PrefsResponse.serializer(), raw)
        }

    /**
     * Same body and response shape as setCategory, sent to the services path.
     */
    fun setService(token: String, id: Long, code: String, enabled: Boolean): ApiResult<ToggleResponse> =
        execute(
            authed("/api/v1/instances/$id/services/$code", token)
                .put(jsonBody("""{"enabled":$enabled}""")).build(),
        ) { raw -> json.decodeFromString(ToggleResponse.serializer(), raw) }

    /**
     * Bundles use their own path segment but the same enabled body and ToggleResponse reply.
     */
    fun setServiceBundle(token: String, id: Long, code: String, enabled: Boolean): ApiResult<ToggleResponse> =
        execute(
            authed("/api/v1/instances/$id/service-bundles/$code", token)
                .put(jsonBody("""{"enabled":$enabled}""")).build(),
        ) { raw -> json.decodeFromString(ToggleResponse.serializer(), raw) }

    // ---- custom blocklist ----

    fun listBlocklist(token: String, id: Long): ApiResult<List<BlockRule>> =
        listAll(token, "/api/v1/instances/$id/custom-blocklist")

    /**
     * Returns the rule the server created, decoded from the reply.
     */
    fun addBlockRule(token: String, id: Long, domain: String, includeSubdomains: Boolean): ApiResult<BlockRule> =
        execute(
            authed("/api/v1/instances/$id/custom-blocklist", token)
                .post(jsonBody(json.encodeToString(DomainAdd.serializer(), DomainAdd(domain, includeSubdomains)))).build(),
        ) { raw -> json.decodeFromString(BlockRule.serializer(), raw) }

    /**
     * Any 2xx counts as success here, because executeUnit ignores the reply body.
     */
    fun deleteBlockRule(token: String, id: Long, ruleId: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/custom-blocklist/$ruleId", token).delete().build())

    /**
     * dryRun is passed inside the ImportRequest, and an ImportReport is decoded whether or not the
     * import is applied.
     */
    fun importBlocklist(
        token: String,
        id: Long,
        text: String,
        dryRun: Boolean,
    ): ApiResult<ImportReport> =
        execute(
            authed("/api/v1/instances/$id/custom-blocklist/import", token)
                .post(jsonBody(json.encodeToString(ImportRequest.serializer(), ImportRequest(text, dryRun)))).build(),
        ) { raw -> json.decodeFromString(ImportReport.serializer(), raw) }

    /** Returns the raw export text. */
    fun exportBlocklist(token: String, id: Long): ApiResult<String> =
        execute(authed("/api/v1/instances/$id/custom-blocklist/export", token).get().build()) { raw -> raw }

    // ---- allowlist ----

    fun listAllowlist(token: String, id: Long): ApiResult<List<AllowRule>> =
        listAll(token, "/api/v1/instances/$id/allowlist")

    /**
     * Mirrors addBlockRule against the allowlist path, decoding an AllowRule.
     */
    fun addAllowRule(token: String, id: Long, domain: String, includeSubdomains: Boolean): ApiResult<AllowRule> =
        execute(
            authed("/api/v1/instances/$id/allowlist", token)
                .post(jsonBody(json.encodeToString(DomainAdd.serializer(), DomainAdd(domain, includeSubdomains)))).build(),
        ) { raw -> json.decodeFromString(AllowRule.serializer(), raw) }

    fun deleteAllowRule(token: String, id: Long, ruleId: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/allowlist/$ruleId", token).delete().build())

    // ---- overrides ----

    fun listOverrides(token: String, id: Long): ApiResult<List<OverrideRule>> =
        listAll(token, "/api/v1/instances/$id/custom-overrides")

    /**
     * recordType and value are sent as given, with no checking on the client side.
     */
    fun addOverride(token: String, id: Long, domain: String, recordType: String, value: String): ApiResult<OverrideRule> =
        execute(
            authed("/api/v1/instances/$id/custom-overrides", token)
                .post(jsonBody(json.encodeToString(OverrideAdd.serializer(), OverrideAdd(domain, recordType, value)))).build(),
        ) { raw -> json.decodeFromString(OverrideRule.serializer(), raw) }

    fun deleteOverride(token: String, id: Long, overrideId: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/custom-overrides/$overrideId", token).delete().build())

    // ---- geo rules ----

    fun listGeoRules(token: String, id: Long): ApiResult<List<GeoRule>> =
        listAll(token, "/api/v1/instances/$id/geo-rules")

    /**
     * ruleType, value and action are sent as strings inside a GeoRuleAdd body.
     */
    fun addGeoRule(token: String, id: Long, ruleType: String, value: String, action: String): ApiResult<GeoRule> =
        execute(
            authed("/api/v1/instances/$id/geo-rules", token)
                .post(jsonBody(json.encodeToString(GeoRuleAdd.serializer(), GeoRuleAdd(ruleType, value, action)))).build(),
        ) { raw -> json.decodeFromString(GeoRule.serializer(), raw) }

    fun deleteGeoRule(token: String, id: Long, ruleId: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/geo-rules/$ruleId", token).delete().build())

    // ---- schedules ----

    fun listSchedules(token: String, id: Long): ApiResult<SchedulesResponse> =
        execute(authed("/api/v1/instances/$id/schedules", token).get().build()) { raw ->
            json.decodeFromString(SchedulesResponse.serializer(), raw)
        }

    /**
     * The whole ScheduleAdd is serialized as the body, and the reply is decoded as the new
     * Schedule.
     */
    fun addSchedule(token: String, id: Long, add: ScheduleAdd): ApiResult<Schedule> =
        execute(
            authed("/api/v1/instances/$id/schedules", token)
                .post(jsonBody(json.encodeToString(ScheduleAdd.serializer(), add))).build(),
        ) { raw -> json.decodeFromString(Schedule.serializer(), raw) }

    /**
     * PATCHes only the enabled flag and discards any reply body.
     */
    fun setScheduleEnabled(token: String, id: Long, sid: Long, enabled: Boolean): ApiResult<Unit> =
        executeUnit(
            authed("/api/v1/instances/$id/schedules/$sid", token)
                .patch(jsonBody("""{"enabled":$enabled}""")).build(),
        )

    fun deleteSchedule(token: String, id: Long, sid: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/schedules/$sid", token).delete().build())

    // ---- pause ----

    fun getPause(token: String, id: Long): ApiResult<PauseResponse> =
        execute(authed("/api/v1/instances/$id/pause", token).get().build()) { raw ->
            json.decodeFromString(PauseResponse.serializer(), raw)
        }

    /**
     * minutes is an Int rendered straight into the JSON body; the reply gives the resulting pause
     * state.
     */
    fun setPause(token: String, id: Long, minutes: Int): ApiResult<PauseResponse> =
        execute(
            authed("/api/v1/instances/$id/pause", token)
                .post(jsonBody("""{"minutes":$minutes}""")).build(),
        ) { raw -> json.decodeFromString(PauseResponse.serializer(), raw) }

    /**
     * A DELETE on the same pause path; only the status code matters.
     */
    fun clearPause(token: String, id: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/pause", token).delete().build())

    // ---- whitelisted IPs ----

    fun listWhitelistedIps(token: String, id: Long): ApiResult<List<WhitelistedIp>> =
        listAll(token, "/api/v1/instances/$id/whitelisted-ips")

    /**
     * label may be null, and how it appears in the body follows IpAdd's serializer and the Json
     * settings.
     */
    fun addWhitelistedIp(token: String, id: Long, cidr: String, label: String?): ApiResult<WhitelistedIp> =
        execute(
            authed("/api/v1/instances/$id/whitelisted-ips", token)
                .post(jsonBody(json.encodeToString(IpAdd.serializer(), IpAdd(cidr, label)))).build(),
        ) { raw -> json.decodeFromString(WhitelistedIp.serializer(), raw) }

    fun deleteWhitelistedIp(token: String, id: Long, ipId: Long): ApiResult<Unit> =
        executeUnit(authed("/api/v1/instances/$id/whitelisted-ips/$ipId", token).delete().build())

    // ---- stats ----

    fun statsOverview(token: String, window: String, instanceId: Long?): ApiResult<StatsOverview> {
        // With no instanceId the instance_id parameter is left out; window is inserted without
        // encoding.
        val q = instanceId?.let { "&instance_id=$it" } ?: ""
        return execute(authed("/api/v1/metrics/overview?window=$window$q", token).get().build()) { raw ->
            json.decodeFromString(StatsOverview.serializer(), raw)
        }
    }

    /**
     * page and perPage go into the query unchanged, so paging through the log is left to the
     * caller.
     */
    fun statsLog(
        token: String,
        window: String,
        action: String,
        instanceId: Long?,
        page: Int,
        perPage: Int = 50,
        search: String? = null,
    ): ApiResult<QueryLogResponse> {
        // search is the only parameter that is URL-encoded.
        val q = buildString {
            append("window=$window&action=$action&page=$page&per_page=$perPage")
            if (instanceId != null) append("&instance_id=$instanceId")
            // Blank or null search adds nothing. " ads " is trimmed to "ads", and URLEncoder turns
            // spaces inside a term into '+'.
            if (!search.isNullOrBlank()) append("&search=").append(URLEncoder.encode(search.trim(), "UTF-8"))
        }
        return execute(authed("/api/v1/metrics/log?$q", token).get().build()) { raw ->
            json.decodeFromString(QueryLogResponse.serializer(), raw)
        }
    }

    /**
     * Execute [request], map the outcome to [ApiResult]. [parse] runs against the
     * body text on 2xx only. Transport and parse failures are captured into the
     * sealed result, never thrown.
     */
    private fun <T> execute(request: Request, parse: (String) -> T): ApiResult<T> {
        // Only IOException, such as a failed connection or a timeout, is turned into NetworkError
        // here.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            return ApiResult.NetworkError(e)
        }
        // use closes the response on every return path, including the early returns inside the
        // block.
        return response.use { resp ->
            val bodyText = try {
                // The body is read before the status check so error bodies can be inspected; a
                // missing body becomes an empty string.
                resp.body?.string().orEmpty()
            } catch (e: IOException) {
                return ApiResult.NetworkError(e)
            }
            // A status outside 2xx keeps its code, with a message when one can be pulled from the
            // body.
            if (!resp.isSuccessful) {
                return ApiResult.HttpError(resp.code, extractErrorMessage(bodyText))
            }
            // parse runs inside the use block, on text that has already been read in full.
            try {
                ApiResult.Success(parse(bodyText))
            } catch (e: SerializationException) {
                ApiResult.ParseError(e)
            } catch (e: IllegalArgumentException) {
                ApiResult.ParseError(e)
            }
        }
    }

    /** Pull a short message from a host error body; tolerate any shape. */
    private fun extractErrorMessage(bodyText: String): String? {
        // An empty or whitespace-only body yields no message.
        if (bodyText.isBlank()) return null
        return try {
            val parsed = json.decodeFromString(ApiErrorBody.serializer(), bodyText)
            // message is preferred over error, and reason is appended after a colon.
            // {"error":"forbidden","reason":"expired"} gives "forbidden: expired". If all three
            // are null, the joined string is empty and becomes null.
            listOfNotNull(parsed.message ?: parsed.error, parsed.reason)
                .joinToString(": ")
                .ifBlank { null }
        } catch (e: Exception) {
            // Not JSON or unrecognized shape; fall back to nothing (status code
            // already conveys the failure). Intentionally swallowed.
            null
        }
    }

    /**
     * Constants shared by the request builders and both paging loops.
     */
    private companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Page size sent as per_page by both paging loops.
         */
        private const val PER_PAGE = 100
        /**
         * Page cap for listAll; together with PER_PAGE it bounds each list at 2000 items.
         */
        private const val LIST_MAX_PAGES = 20
        /**
         * Page cap for listInstances, bounding that list at 1000 items.
         */
        private const val INSTANCES_MAX_PAGES = 10
    }
}
