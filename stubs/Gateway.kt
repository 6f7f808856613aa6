// Stand-in for the payment gateway that the SDK's ApiService calls (BuildConfig.velneto_endpoint),
// which can't be had here: an HTTPS server on this machine's port 443 that answers each call from the
// request and the state it holds, starting from the payments of stubs/gateway.json. The JVM reaches
// it through -Djdk.net.hosts.file=stubs/hosts and trusts its certificate (target/gateway.p12).
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Calendar
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Gateway {
    private val data = JSONObject(File("stubs/gateway.json").readText())
    private val payments = HashMap<String, JSONObject>()
    private val executed = HashSet<String>()
    private val buyNowPolls = HashMap<String, Int>()
    private var server: HttpsServer? = null
    private var tokens = 0

    init {
        val list = data.getJSONArray("payments")
        for (i in 0 until list.length()) {
            val entry = list.getJSONObject(i)
            val ids = entry.getJSONArray("ids")
            for (j in 0 until ids.length()) {
                val id = ids.getString(j)
                payments[id] = JSONObject(entry.getJSONObject("payment").toString()).put("_id", id).apply {
                    optJSONObject("payer")?.put("payInstrToken", "PIT-$id")
                }
            }
        }
    }

    /** Serves on 127.0.0.1:443 until the JVM ends; a second call, or one from another class loader, keeps the first. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        try {
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { handle(it) }
                start()
            }
        } catch (e: BindException) {
            // already served by this JVM
        }
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val (status, answer) = try {
            when {
                path.take(2) != listOf("wizard", "v1") -> 404 to "<html><body>Not Found</body></html>"
                exchange.requestHeaders.getFirst("x-license-key").isNullOrEmpty() -> error(401, "Licence key missing")
                else -> synchronized(this) {
                    route(exchange.requestMethod, path.drop(2), if (body.isBlank()) JSONObject() else JSONObject(body))
                }
            }
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, request: JSONObject): Pair<Int, String> = when ("$method ${p.take(2).joinToString("/")}") {
        "GET payment/getPayment" -> payment(p[2])?.let { ok(JSONObject().put("item", it)) } ?: unknownPayment
        "POST payment/execute" -> execute(p[2], request)
        "POST bin/check" -> ok(JSONObject().put("items", bins(request.getString("bin"))))
        "POST payments/buynow" -> buyNow(request)
        "GET payments/verify" -> verify(p[2])
        "POST payments/apn" -> apn(request)
        "POST payments/mybank" -> myBank(request)
        "DELETE payments/card" -> deleteCard(p[2], p[3])
        else -> error(404, "No such call")
    }

    private val unknownPayment get() = error(404, "Payment not found")

    private fun ok(json: JSONObject) = 200 to json.toString()

    private fun error(status: Int, message: String) = status to JSONObject().put("message", message).toString()

    private fun payment(id: String) = payments[id]

    private fun execute(id: String, request: JSONObject): Pair<Int, String> {
        val payment = payment(id) ?: return unknownPayment
        if (id in executed) return ok(JSONObject().put("state", "EXECUTED"))
        val cvvOk = request.optString("card_cvv").matches(Regex("\\d{3,4}"))
        val token = request.optString("payCardToken")
        if (token.isNotEmpty()) {
            val payer = payment.optJSONObject("payer")
            val card = payer?.takeIf { it.optString("payInstrToken") == request.optString("payInstrToken") }
                ?.getJSONArray("cards")?.let { cards -> (0 until cards.length()).map { cards.getJSONObject(it) } }
                ?.firstOrNull { it.getString("card_id") == token }
            return outcome(id, card != null && cvvOk)
        }
        val number = request.optString("card_number")
        val expiry = request.optString("card_expiration")
        val brand = request.optString("card_brand")
        val valid = luhn(number) && notExpired(expiry) && cvvOk && payment.getJSONArray("brands").toList().contains(brand)
        val mark = data.getJSONObject("cards").optString(number)
        if (valid && mark == "3ds") {
            val page = "<html><body><h3>3-D Secure</h3><p>Payment $id</p><button onclick=\"ReactNativeWebview" +
                ".postMessage('velneto_SUCCESS_message', '')\">Confirm</button></body></html>"
            return ok(JSONObject().put("response", page).put("isHTML", true))
        }
        if (valid && mark == "3ds2") {
            return ok(JSONObject().put("response", "\"https://pay.velneto.it/wizard/v1/3ds2/$id\"").put("is3D2", true))
        }
        val approved = valid && mark != "declined"
        if (approved && request.optBoolean("tokenize")) {
            payment.optJSONObject("payer")?.getJSONArray("cards")?.put(JSONObject()
                .put("network", brand).put("status", "ACTIVE").put("card_id", "tok-${++tokens}")
                .put("first_6", number.take(6)).put("last_4", number.takeLast(4))
                .put("expires_at", expiry.take(2) + "/" + expiry.drop(2)))
        }
        return outcome(id, approved)
    }

    private fun outcome(id: String, approved: Boolean): Pair<Int, String> {
        if (approved) executed += id
        val response = JSONObject().put("error", !approved).put("description_status", if (approved) "APPROVED" else "DECLINED")
        return ok(JSONObject().put("response", response).put("isHTML", false))
    }

    private fun luhn(number: String): Boolean {
        if (!number.matches(Regex("\\d{12,19}"))) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
            if (d > 9) d - 9 else d
        }.sum()
        return sum % 10 == 0
    }

    private fun notExpired(mmyy: String): Boolean {
        if (!mmyy.matches(Regex("(0[1-9]|1[0-2])\\d\\d"))) return false
        val now = Calendar.getInstance()
        val year = 2000 + mmyy.drop(2).toInt()
        val month = mmyy.take(2).toInt()
        return year > now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && month > now.get(Calendar.MONTH))
    }

    private fun bins(number: String): JSONArray {
        val all = data.getJSONArray("bins")
        return JSONArray((0 until all.length()).map { all.getJSONObject(it) }
            .filter { number.startsWith(it.getString("start_bin_value")) }
            .sortedByDescending { it.getString("start_bin_value").length })
    }

    private fun circuitOf(method: String) = when (method) {
        "bancomatpay" -> "BPAY"
        "satispay" -> "SATISPAY"
        else -> method.uppercase()
    }

    private fun withCircuit(id: String, method: String, answer: (JSONObject) -> Pair<Int, String>): Pair<Int, String> {
        val payment = payment(id) ?: return unknownPayment
        if (!payment.getJSONArray("circuits").toList().contains(circuitOf(method))) return error(400, "Circuit not enabled")
        return answer(payment)
    }

    private fun rc(code: String) = ok(JSONObject().put("result", JSONObject().put("rc", code)))

    private fun buyNow(request: JSONObject): Pair<Int, String> {
        val id = request.getString("paymentId")
        return withCircuit(id, request.getString("buynowMethod")) {
            val phone = request.getString("shopUserMobilePhone")
            val rules = data.getJSONObject("buynow")
            when {
                id in executed -> rc("IGFS_20090")
                !phone.matches(Regex("\\+\\d{8,15}")) || rules.getJSONArray("declined").toList().contains(phone) -> rc("IGFS_814")
                rules.getJSONArray("confirmed").toList().contains(phone) -> { executed += id; rc("IGFS_000") }
                else -> { buyNowPolls[id] = 0; rc("IGFS_890") }
            }
        }
    }

    /** A pending buy-now is confirmed on the payer's phone by the time of the data's confirmAfterPolls-th check. */
    private fun verify(id: String): Pair<Int, String> {
        if (id in executed) return rc("IGFS_000")
        val polls = (buyNowPolls[id] ?: return error(404, "No buy-now payment pending")) + 1
        buyNowPolls[id] = polls
        if (polls < data.getJSONObject("buynow").getInt("confirmAfterPolls")) return rc("IGFS_890")
        buyNowPolls -= id
        executed += id
        return rc("IGFS_000")
    }

    private fun apn(request: JSONObject): Pair<Int, String> {
        val id = request.getString("paymentId")
        val apn = request.getString("APN")
        return withCircuit(id, apn) {
            ok(JSONObject().put("code", 200).put("result", "https://pay.velneto.it/wizard/v1/apn/$apn/$id"))
        }
    }

    private fun myBank(request: JSONObject): Pair<Int, String> {
        val id = request.getString("paymentId")
        val banks = data.getJSONArray("banks")
        return withCircuit(id, "MYBANK") {
            when (request.getString("type")) {
                "validate" -> ok(JSONObject().put("result", JSONArray((0 until banks.length()).map {
                    JSONObject(banks.getJSONObject(it).toString()).apply { remove("url") }
                })))
                "initiate" -> (0 until banks.length()).map { banks.getJSONObject(it) }
                    .firstOrNull { it.getString("serviceId") == request.optString("validationServiceID") }
                    ?.let { ok(JSONObject().put("result", it.getString("url") + "?paymentId=" + id)) }
                    ?: error(404, "Bank not found")
                else -> error(400, "Unknown MyBank step")
            }
        }
    }

    private fun deleteCard(payInstrToken: String, payCardToken: String): Pair<Int, String> {
        for (payment in payments.values) {
            val payer = payment.optJSONObject("payer")?.takeIf { it.optString("payInstrToken") == payInstrToken } ?: continue
            val cards = payer.getJSONArray("cards")
            for (i in 0 until cards.length()) {
                if (cards.getJSONObject(i).getString("card_id") == payCardToken) {
                    cards.remove(i)
                    return ok(JSONObject().put("result", "deleted"))
                }
            }
        }
        return error(404, "Card not found")
    }

    private fun JSONArray.toList() = (0 until length()).map { get(it) }
}
