// Stand-in for the sign-in service that OAuthService posts to (such services are not rebuilt):
// one POST address taking OAuthService's JSON bodies, with PINs, passwords and sessions kept in
// memory. A PIN it "sends" is logged and kept in [pins]. It runs in-process on a loopback port.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class OAuthServer : AutoCloseable {
    val pins = ConcurrentHashMap<String, String>()
    val passwords = ConcurrentHashMap<String, String>()
    /** The signed-in sessions: token to e-mail. */
    val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/oauth") { exchange ->
            exchange.use {
                val reply = answer(JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8))).toString().toByteArray()
                it.sendResponseHeaders(200, reply.size.toLong())
                it.responseBody.write(reply)
            }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/oauth"

    override fun close() = server.stop(0)

    private fun answer(body: JSONObject): JSONObject {
        val email = body.optString("email")
        val token = body.optString("token")
        val signedIn = token.isNotEmpty() && sessions[token] == email
        return when (body.optString("action")) {
            "" -> if (!body.has("pin")) {
                val pin = "%06d".format(SecureRandom().nextInt(1_000_000))
                pins[email] = pin
                println("Sign-in PIN for $email: $pin")
                ok()
            } else if (pins[email] == body.getString("pin")) {
                pins.remove(email)
                sessions[token] = email
                ok()
            } else failed("The PIN is wrong or has expired.")
            "passwordLogin" -> if (passwords[email] == body.optString("password")) {
                sessions[token] = email
                ok()
            } else failed("Wrong e-mail or password.")
            "checkSession" -> if (signedIn) ok().put("email", email).put("hasPassword", passwords.containsKey(email))
            else failed("Session not found.")
            "createPassword" -> if (signedIn) ok().also { passwords[email] = body.getString("password") }
            else failed("Session not found.")
            "changePassword" -> if (!signedIn) failed("Session not found.")
            else if (passwords[email] != body.optString("oldPassword")) failed("The current password is wrong.")
            else ok().also { passwords[email] = body.getString("password") }
            else -> failed("Unknown action.")
        }
    }

    private fun ok() = JSONObject().put("success", true)

    private fun failed(error: String) = JSONObject().put("success", false).put("error", error)
}
