/*
 * Keeps the app's sign-in state in one private SharedPreferences file and exchanges JSON with an
 * HTTP endpoint. Each server method builds a JSON body and sends it through post. When the reply
 * has "success" true, the method writes the email, signed-in flag and DAV credentials. A device
 * name and a random token are created once, stored, and reused by later calls, so sendPin and
 * verifyPin send the same pair. post uses OkHttp's execute, which blocks the calling thread until
 * the reply arrives.
 */
package com.zalroria.songsdav

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object OAuthService {
  private const val ENDPOINT = "https://api.service.example/oauth"
  private const val KEY_EMAIL = "oauth_email"
  private const val KEY_TOKEN = "oauth_token"
  private const val KEY_SIGNED_IN = "oauth_signed_in"
  private const val KEY_DEVICE = "device_name"
  private const val DAV_EMAIL = "dav_email"
  private const val DAV_PASSWORD = "dav_password"
  private const val KEY_ENDPOINT = "oauth_endpoint"

  /**
   * One client is shared by every request and is built on the first post.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("songsdav_preferences", Context.MODE_PRIVATE)

  fun email(context: Context): String = prefs(context).getString(KEY_EMAIL, "").orEmpty()

  fun token(context: Context): String = prefs(context).getString(KEY_TOKEN, "").orEmpty()

  fun isSignedIn(context: Context): Boolean = prefs(context).getBoolean(KEY_SIGNED_IN, false)

  /**
   * Returns the stored name if there is one; otherwise builds, stores and returns a new name so
   * that later calls get the same value.
   */
  fun deviceName(context: Context): String {
    val existing = prefs(context).getString(KEY_DEVICE, null)
    if (!existing.isNullOrBlank()) return existing

    // distinct drops the model when it equals the manufacturer, so "Pixel" plus "Pixel" gives
    // "Pixel" rather than "Pixel Pixel".
    val base = listOf(Build.MANUFACTURER, Build.MODEL)
      .filter { it.isNotBlank() }
      .distinct()
      .joinToString(" ")
      .ifBlank { "Android device" }
    // Eight characters from a 36-character alphabet give names such as "Maker Model-k3x9q2ab".
    val suffix = SecureRandom().run {
      val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
      buildString {
        repeat(8) { append(alphabet[nextInt(alphabet.length)]) }
      }
    }
    val name = "$base-$suffix"
    prefs(context).edit().putString(KEY_DEVICE, name).apply()
    return name
  }

  // Reuses the stored token only if it has the full length of 128 hex-encoded bytes.
  private fun ensureToken(context: Context): String {
    val existing = token(context)
    // Any other length is replaced, including the empty string left after logout.
    if (existing.length == 256) return existing
    val bytes = ByteArray(128).also { SecureRandom().nextBytes(it) }
    // Each byte becomes two lowercase hex digits, so 128 bytes give 256 characters.
    val token = bytes.joinToString("") { "%02x".format(it) }
    prefs(context).edit().putString(KEY_TOKEN, token).apply()
    return token
  }

  fun sendPin(context: Context, email: String): JSONObject {
    val cleanEmail = email.trim()
    val result = post(
      context,
      JSONObject()
        .put("email", cleanEmail)
        .put("deviceName", deviceName(context))
        .put("token", ensureToken(context)),
    )

    // The email is stored as soon as the server reports success; the signed-in flag waits for
    // verifyPin.
    if (result.optBoolean("success")) {
      prefs(context).edit()
        .putString(KEY_EMAIL, cleanEmail)
        .putString(DAV_EMAIL, cleanEmail)
        .apply()
    }
    return result
  }

  fun verifyPin(context: Context, email: String, pin: String): JSONObject {
    val cleanEmail = email.trim()
    val result = post(
      context,
      JSONObject()
        .put("email", cleanEmail)
        .put("deviceName", deviceName(context))
        .put("token", ensureToken(context))
        .put("pin", pin.trim()),
    )

    // A verified PIN sets the signed-in flag and removes any stored DAV password, so no password
    // from an earlier login remains.
    if (result.optBoolean("success")) {
      prefs(context).edit()
        .putString(KEY_EMAIL, cleanEmail)
        .putString(DAV_EMAIL, cleanEmail)
        .putBoolean(KEY_SIGNED_IN, true)
        .remove(DAV_PASSWORD)
        .apply()
    }
    return result
  }

  fun passwordLogin(context: Context, email: String, password: String): JSONObject {
    val cleanEmail = email.trim()
    val result = post(
      context,
      JSONObject()
        .put("action", "passwordLogin")
        .put("email", cleanEmail)
        .put("token", ensureToken(context))
        .put("password", password.trim()),
    )

    // Unlike the PIN flow, this keeps the trimmed password as the DAV password.
    if (result.optBoolean("success")) {
      prefs(context).edit()
        .putString(KEY_EMAIL, cleanEmail)
        .putString(DAV_EMAIL, cleanEmail)
        .putString(DAV_PASSWORD, password.trim())
        .putBoolean(KEY_SIGNED_IN, true)
        .apply()
    }
    return result
  }

  /**
   * Sends the stored email and token without creating a token, so after logout it sends an empty
   * token.
   */
  fun checkSession(context: Context): JSONObject =
    post(
      context,
      JSONObject()
        .put("action", "checkSession")
        .put("email", email(context))
        .put("token", token(context)),
    )

  fun setPassword(context: Context, newPassword: String, oldPassword: String?, hasPassword: Boolean): JSONObject {
    val action = if (hasPassword) "changePassword" else "createPassword"
    val payload = JSONObject()
      .put("action", action)
      .put("email", email(context))
      .put("token", token(context))
      .put("password", newPassword.trim())
    // The old password is added only when it is not blank, and it is sent untrimmed.
    if (!oldPassword.isNullOrBlank()) payload.put("oldPassword", oldPassword)

    val result = post(context, payload)
    if (result.optBoolean("success")) {
      prefs(context).edit()
        .putString(DAV_EMAIL, email(context))
        .putString(DAV_PASSWORD, newPassword.trim())
        .apply()
    }
    return result
  }

  /**
   * The email and device name are kept. The next sendPin or passwordLogin creates a fresh token
   * through ensureToken.
   */
  fun logout(context: Context) {
    prefs(context).edit()
      .remove(KEY_TOKEN)
      .remove(DAV_PASSWORD)
      .putBoolean(KEY_SIGNED_IN, false)
      .apply()
  }

  /**
   * Uses "error" first, then "message", then the fallback. A blank value also ends in the
   * fallback.
   */
  fun error(result: JSONObject, fallback: String): String =
    result.optString("error", result.optString("message", fallback)).ifBlank { fallback }

  private fun post(context: Context, body: JSONObject): JSONObject {
    // A stored endpoint in preferences takes precedence over the built-in one.
    val request = Request.Builder()
      .url(prefs(context).getString(KEY_ENDPOINT, null) ?: ENDPOINT)
      .post(
        body
          .toString()
          .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()),
      )
      .build()

    // use closes the response after its body is read. Network failures thrown by execute are not
    // caught here and reach the caller.
    return client.newCall(request).execute().use { response ->
      val payload = response.body?.string().orEmpty()
      try {
        JSONObject(payload)
      } catch (e: Exception) {
        // A non-JSON body becomes an object with only "error" set, so callers checking
        // optBoolean("success") see false.
        JSONObject().put("error", "HTTP ${response.code}: ${response.message} $payload")
      }
    }
  }
}
