/*
 * Encrypts strings to Base64 text and decrypts such text back, using AES with a key built from a
 * string. Both directions build the key through getSecretKey, which pads the key string towards
 * SECRET_KEY_LENGTH, and use ECB mode with PKCS5 padding, so text encrypted here decrypts only
 * with the same key string. Failures in either direction are printed and returned as null rather
 * than thrown.
 */
package com.lanlanix.device.util

import android.util.Base64
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    private val utf8Charset: Charset = StandardCharsets.UTF_8
    private const val paddingChar = "0"
    /**
     * A new Cipher is obtained from this transformation on every call, so no cipher state is
     * shared between calls or threads.
     */
    private const val transformation = "AES/ECB/PKCS5Padding"
    /**
     * 解密数据
     *
     * @param base64Data 数据（base64格式）
     * @param secretKey 密钥
     * @return 解密结果
     */
    fun decrypt(base64Data: String?, secretKey: String): String? {
        return try {
            val encrypted = base64Decode(base64Data)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(secretKey))
            val decrypted = cipher.doFinal(encrypted)
            String(decrypted!!, utf8Charset)
        } catch (e: Exception) {
            // The caller only ever sees null, so malformed Base64, a rejected key and data that
            // fails decryption all look the same from outside.
            e.printStackTrace()
            null
        }
    }

    /**
     * 加密数据
     * @param data 待加密数据
     * @param secretKey 密钥
     * @return 加密结果（base64格式）
     */
    fun encrypt(data: String, secretKey: String): String? {
        return try {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(secretKey))
            val encryptedBytes = cipher.doFinal(data.toByteArray(utf8Charset))
            base64Encode(encryptedBytes)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 获取密钥对象
     *
     * @return 密钥对象
     */
    fun getSecretKey(secretKey: String): SecretKeySpec {
        // Pads by character count: a 10-character key gets six '0' characters appended to reach
        // 16, while a key of 16 or more characters is left unchanged because needLength is then
        // zero or negative.
        val needLength = SECRET_KEY_LENGTH - secretKey.length
        val paddedKey = StringBuilder(secretKey)
        var i = 0
        while (i < needLength) {
            paddedKey.append(paddingChar)
            i++
        }
        // The key is the UTF-8 encoding, so the AES key size follows its byte count; a length AES
        // rejects makes cipher.init throw, which encrypt and decrypt turn into null.
        return SecretKeySpec(paddedKey.toString().toByteArray(utf8Charset), "AES")
    }

    /**
     * base64解码
     * @param data 数据
     * @return 解码所得数据
     */
    fun base64Decode(data: String?): ByteArray {
        // NO_WRAP matches base64Encode, which emits one line with no line breaks; malformed input
        // throws, and decrypt catches that.
        return Base64.decode(data, Base64.NO_WRAP)
    }

    /**
     * base64编码
     * @param data 数据
     * @return Base64编码结果
     */
    fun base64Encode(data: ByteArray?): String {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Sixteen bytes is the AES-128 key size, the length short keys are padded up to.
     */
    val SECRET_KEY_LENGTH: Int
        get() = 16
}
