/*
 * Encrypts and decrypts UTF-8 text with AES, using a key built from a plain string and exchanging
 * ciphertext as Base64 without line breaks. Both encrypt and decrypt create a fresh Cipher, key it
 * through getSecretKey, and pass bytes through base64Encode or base64Decode. They reverse each
 * other only when given the same key string. Any exception is printed and turned into a null
 * result.
 */
package com.lanlanix.device.uitl

import android.util.Base64

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES加密解密工具
 *
 * @property ALGORITHM 加密算法名称
 * @property TRANSFORMATION 加密转换规则
 * @property SECRET_KEY_LENGTH 密钥长度（字节数）
 * @property CHARSET 字符编码格式
 * @property PAD_CHAR 密钥填充字符
 */
object AESUtil {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"
    /**
     * Key strings shorter than this are padded on the right up to this many characters, and longer
     * ones are never cut.
     */
    val SECRET_KEY_LENGTH = 16
    private val CHARSET: Charset = StandardCharsets.UTF_8
    private const val PAD_CHAR = "0"

    /**
     * 解密方法
     * @param base64Data Base64编码的加密数据
     * @param secretKey 密钥字符串
     * @return 解密后的明文字符串（失败返回null）
     */
    fun decrypt(base64Data: String?, secretKey: String): String? {
        return try {
            val encryptedData = base64Decode(base64Data)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, getSecretKey(secretKey))
            }
            // The decrypted bytes are read as UTF-8, the same encoding encrypt uses before
            // ciphering.
            String(cipher.doFinal(encryptedData), CHARSET)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 加密方法
     * @param data 待加密的明文字符串
     * @param secretKey 密钥字符串
     * @return Base64编码的加密结果（失败返回null）
     */
    fun encrypt(data: String, secretKey: String): String? {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getSecretKey(secretKey))
            }
            val encryptedBytes = cipher.doFinal(data.toByteArray(CHARSET))
            base64Encode(encryptedBytes)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 密钥标准化处理
     * @param secretKey 原始密钥字符串
     * @return 符合算法要求的SecretKeySpec对象
     */
    fun getSecretKey(secretKey: String): SecretKeySpec {
        // For example, "abc" gains 13 PAD_CHAR characters and becomes 16 long. A key of 16 or more
        // characters is used as it is, so its UTF-8 byte count must be a length AES accepts, or
        // init throws and encrypt or decrypt returns null.
        val keyBuilder = StringBuilder(secretKey).apply {
            if (secretKey.length < SECRET_KEY_LENGTH) {
                repeat(SECRET_KEY_LENGTH - secretKey.length) { append(PAD_CHAR) }
            }
        }
        return SecretKeySpec(keyBuilder.toString().toByteArray(CHARSET), ALGORITHM)
    }

    fun base64Encode(data: ByteArray?): String? {
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    fun base64Decode(data: String?): ByteArray {
        return Base64.decode(data, Base64.NO_WRAP)
    }
}
