/*
 * Hashes a password with PBKDF2-HMAC-SHA256, salted by the normalized username, and checks a
 * username and device ID against a JSON user list downloaded over HTTP. checkStatus fetches the
 * list, takes the first entry whose username matches case-insensitively, compares hashes in
 * constant time when one is supplied, then looks for the device ID in that entry's devices array.
 * Network, HTTP and parse failures map to UNREACHABLE; a missing user, mismatched hash, absent or
 * oversized device list, or unlisted device map to INVALID.
 */
package com.telnelor.official

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Thin client for the cloud user database — a static JSON fetched from a
 * raw content URL. Used to confirm that a username+hash and this device's ID
 * constitute a valid premium account.
 *
 * The password is hashed on-device (PBKDF2-HMAC-SHA256, 100,000 iterations)
 * and only ever compared as a hash.
 */
object PremiumRepository {

    private const val USERS_URL =
        "https://raw.githubusercontent.com/example-owner/example-app/main/users.json"

    private const val TIMEOUT_MS = 5000
    /**
     * An entry listing more than 2 devices is rejected even when this device is among them.
     */
    private const val MAX_DEVICES = 2

    // The salt is this prefix plus the trimmed, lowercased username. It must
    // match the hashes in users.json exactly — do not change the salt prefix
    // or iteration count without regenerating every entry.
    private const val SALT_PREFIX = "telnelor:"
    private const val ITERATIONS = 100_000
    /**
     * 32 bytes is one SHA-256 output, so the derivation needs one block and the hex string is 64
     * characters.
     */
    private const val KEY_LENGTH_BYTES = 32

    /** Hex(PBKDF2HMACSHA256(password, salt=SALT_PREFIX+lowercase(trim(username)), 100k, 256bits)) */
    fun hashPassword(username: String, password: String): String {
        // Trimming and lowercasing make " User" and "user" produce the same salt and hash.
        val salt = (SALT_PREFIX + username.trim().lowercase()).toByteArray(Charsets.UTF_8)
        val hashed = pbkdf2HmacSha256(
            password.toByteArray(Charsets.UTF_8),
            salt,
            ITERATIONS,
            KEY_LENGTH_BYTES
        )
        // Each byte becomes two lowercase hex digits: 10 gives "0a" and -1 gives "ff".
        return hashed.joinToString("") { "%02x".format(it) }
    }

    /**
     * Checks the cloud database for [username] + [deviceId] and, if a
     * [storedHash] is supplied, verifies it against the cloud database's own
     * stored hash (constant-time comparison).
     */
    fun checkStatus(username: String, storedHash: String, deviceId: String): PremiumStatus {
        if (username.isBlank()) return PremiumStatus.INVALID

        var conn: HttpURLConnection? = null
        return try {
            // Cache-buster query so a fresh copy is fetched.
            conn = (URL("$USERS_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
            }
            // Any status other than 200 counts as unreachable, not invalid.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return PremiumStatus.UNREACHABLE

            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val users = JSONObject(json).getJSONArray("users")

            for (i in 0 until users.length()) {
                val user = users.getJSONObject(i)
                // Only the first matching entry is checked, because every path inside the loop
                // returns.
                if (!user.optString("username").equals(username.trim(), ignoreCase = true)) continue

                if (user.has("passwordHash") && storedHash.isNotEmpty()) {
                    // The remote hash is normalized to match hashPassword's lowercase output;
                    // MessageDigest.isEqual takes the same time wherever the bytes differ.
                    val remoteHash = user.getString("passwordHash").trim().lowercase()
                    if (!MessageDigest.isEqual(
                            storedHash.toByteArray(Charsets.UTF_8),
                            remoteHash.toByteArray(Charsets.UTF_8)
                        )
                    ) return PremiumStatus.INVALID
                }

                val devices = user.optJSONArray("devices") ?: return PremiumStatus.INVALID
                if (devices.length() > MAX_DEVICES) return PremiumStatus.INVALID
                for (d in 0 until devices.length()) {
                    // Device IDs must match exactly, including case.
                    if (devices.getString(d) == deviceId) return PremiumStatus.VALID
                }
                return PremiumStatus.INVALID   // valid account, just not on this device
            }
            PremiumStatus.INVALID   // username not found
        } catch (e: Exception) {
            // Also catches a response without a "users" array.
            PremiumStatus.UNREACHABLE
        } finally {
            // Runs on every early return too.
            conn?.disconnect()
        }
    }

    private fun pbkdf2HmacSha256(password: ByteArray, salt: ByteArray, iterations: Int, dkLen: Int): ByteArray {
        // Hand-rolled PBKDF2 (RFC 2898) with HMAC-SHA256.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))

        // Ceiling division: dkLen 32 gives 1 block, and 33 gives 2.
        val blocks = (dkLen + 31) / 32
        val result = ByteArray(dkLen)
        var offset = 0
        for (blockIndex in 1..blocks) {
            // U1 is the HMAC of the salt followed by the block index as four big-endian bytes.
            mac.update(salt)
            mac.update(
                byteArrayOf(
                    (blockIndex ushr 24).toByte(),
                    (blockIndex ushr 16).toByte(),
                    (blockIndex ushr 8).toByte(),
                    blockIndex.toByte()
                )
            )
            var u = mac.doFinal()
            val t = u.clone()
            // Each further U is the HMAC of the previous one, XORed into t: 99,999 more rounds at
            // 100,000 iterations.
            repeat(iterations - 1) {
                u = mac.doFinal(u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            // The last block is cut short when dkLen isn't a multiple of 32; for example, dkLen 40
            // copies 8 bytes from block 2.
            val toCopy = minOf(t.size, dkLen - offset)
            t.copyInto(result, offset, 0, toCopy)
            offset += toCopy
        }
        return result
    }
}
