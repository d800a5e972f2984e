/*
 * Maps numeric error codes to user-facing text in the language chosen by lan, a shared mutable
 * setting that every function reads afresh on each call. getErrorStr and getProgressErrorStr each
 * hold one table per language and return an empty string for any code they lack. getLanguageStr
 * and getUpgradeErr return fixed strings chosen by the same setting, so all four always agree on
 * language.
 */
package com.lanlanix.device.util

object Config {
    /**
     * 错误提示的语言
     */
    var lan: Language = Language.CN

    /**
     * Resolves in two steps: lan picks the language table, then errorCode picks the entry within
     * it. With lan set to EN, code 1220 returns "Invalid mounting point", while code 9999 falls to
     * else and returns an empty string, so emptiness is the only sign of an unknown code.
     */
    fun getErrorStr(errorCode: Int): String {
        // This when is an expression with no else, so it compiles only while it covers every
        // Language value; adding a language means adding a whole table here.
        return when (lan) {
            Language.CN -> {
                // Branches match by value, so their order does not matter; 1331 placed after 2101
                // still matches only 1331.
                when (errorCode) {
                    // 1111, 3101 and 3102 carry the connection failure, wrong credential and
                    // disconnection texts.
                    1111 -> {
                        "连接失败"
                    }
                    3101 -> {
                        "账号或密码错误"
                    }
                    3102 -> {
                        "连接断开"
                    }
                    // 1201 and 1042 come before the 1211–1231 block; with value matching their
                    // position has no effect.
                    1201 -> {
                        "差分服务无响应"
                    }
                    1042 -> {
                        "账号启动失败"
                    }
                    // Several codes share one text: 1211, 1311, 1341 and 1351 all read as a
                    // network error, and 1213 and 1227 both as an expired account, so the text
                    // alone cannot recover the code.
                    1211 -> {
                        "网络错误"
                    }
                    1212 -> {
                        "密码错误"
                    }
                    1213 -> {
                        "账号过期"
                    }
                    1214 -> {
                        "账号待激活"
                    }
                    1215 -> {
                        "账号无效"
                    }
                    1216 -> {
                        "服务端认证失败"
                    }
                    1217 -> {
                        "ID错误"
                    }
                    1218 -> {
                        "账号已登录"
                    }
                    1219 -> {
                        "账号被禁用"
                    }
                    1220 -> {
                        "挂载点无效"
                    }
                    1221 -> {
                        "失败次数超限"
                    }
                    1222 -> {
                        "服务覆盖，但无差分"
                    }
                    1223 -> {
                        "DNS解析异常"
                    }
                    1224 -> {
                        "账号池鉴权入参为空"
                    }
                    1225 -> {
                        "频繁登录"
                    }
                    1226 -> {
                        "登录类型错误"
                    }
                    1227 -> {
                        "账号过期"
                    }
                    1228 -> {
                        "Cors鉴权失败"
                    }
                    1229 -> {
                        "设备ID无效"
                    }
                    1230 -> {
                        "账号类型错误"
                    }
                    // 1231 closes the contiguous 1211–1231 block; nothing from 1232 up to 1310 has
                    // an entry.
                    1231 -> {
                        "SDK启动失败"
                    }
                    // The 1311–1327 block follows, then 1341–1348 and 1351–1352; codes between the
                    // blocks, such as 1328 or 1349, return an empty string, while 1331 has its own
                    // entry further down.
                    1311 -> {
                        "网络错误"
                    }
                    1312 -> {
                        "获取能力信息失败"
                    }
                    1313 -> {
                        "能力需要手动激活"
                    }
                    1314 -> {
                        "能力需要设备端激活"
                    }
                    1315 -> {
                        "能力系统错误"
                    }
                    1316 -> {
                        "账号未包含该能力"
                    }
                    1317 -> {
                        "鉴权失败"
                    }
                    1318 -> {
                        "无可用账号"
                    }
                    1319 -> {
                        "需要手动绑定账号"
                    }
                    1320 -> {
                        "账号正在绑定中"
                    }
                    1321 -> {
                        "账号尚未绑定"
                    }
                    1322 -> {
                        "账号已过期"
                    }
                    1323 -> {
                        "账号数不够"
                    }
                    1324 -> {
                        "当前账号不允许此操作"
                    }
                    1325 -> {
                        "账号或秘钥错误"
                    }
                    1326 -> {
                        "调\u2f64OPENAPI失败"
                    }
                    1327 -> {
                        "OPENAPI响应报\u2f42错误"
                    }
                    1341 -> {
                        "网络错误"
                    }
                    // 1342 and 1343 both concern GGA input: one for a position outside the service
                    // area, one for a malformed sentence.
                    1342 -> {
                        "GGA超出服务范围"
                    }
                    1343 -> {
                        "GGA格式错误"
                    }
                    1344 -> {
                        "账号重复登录"
                    }
                    1345 -> {
                        "SDK内部错误"
                    }
                    1346 -> {
                        "服务端错误"
                    }
                    1347 -> {
                        "NOSR服务停\u2f4c"
                    }
                    1348 -> {
                        "未知异常"
                    }
                    1351 -> {
                        "网络错误"
                    }
                    // 1352 repeats the text of 1321, and the English table does the same for this
                    // pair.
                    1352 -> {
                        "账号尚未绑定"
                    }
                    // 2001 and 2101 lie outside the 1xxx ranges; their texts concern JSON parsing
                    // and devices limited to built-in differential.
                    2001 -> {
                        "Json解析异常"
                    }
                    2101 -> {
                        "设备只支持内置差分"
                    }
                    1331 -> {
                        "能\u2f12启动失败"
                    }
                    else -> {
                        ""
                    }
                }
            }
            // The English table must hold the same codes as the Chinese one; a code present in
            // only one of them yields text in that language and an empty string in the other.
            Language.EN -> {
                when (errorCode) {
                    // Entries mirror the Chinese table code for code and in the same order, which
                    // keeps a side-by-side check of the two tables simple.
                    1111 -> {
                        "connection failed"
                    }
                    3101 -> {
                        "Account or password error"
                    }
                    3102 -> {
                        "Ntrip disconnect"
                    }
                    1201 -> {
                        "Differential service unresponsive"
                    }
                    1042 -> {
                        "Account startup failed"
                    }
                    1211 -> {
                        "network error"
                    }
                    1212 -> {
                        "Password error"
                    }
                    1213 -> {
                        "Account expiration"
                    }
                    1214 -> {
                        "Account pending activation"
                    }
                    1215 -> {
                        "Account invalid"
                    }
                    1216 -> {
                        "Server authentication failed"
                    }
                    1217 -> {
                        "ID error"
                    }
                    1218 -> {
                        "Account logged in"
                    }
                    1219 -> {
                        "Account disabled"
                    }
                    1220 -> {
                        "Invalid mounting point"
                    }
                    1221 -> {
                        "Failure count exceeded limit"
                    }
                    1222 -> {
                        "Service coverage, but no differentiation"
                    }
                    1223 -> {
                        "DNS resolution exception"
                    }
                    1224 -> {
                        "Account pool authentication input parameter is empty"
                    }
                    1225 -> {
                        "Frequent login"
                    }
                    1226 -> {
                        "Login type error"
                    }
                    // As in the Chinese table, 1227 repeats the text of 1213.
                    1227 -> {
                        "Account expiration"
                    }
                    1228 -> {
                        "Cors authentication failed"
                    }
                    1229 -> {
                        "Device ID is invalid"
                    }
                    1230 -> {
                        "Account type error"
                    }
                    1231 -> {
                        "SDK launch failed"
                    }
                    1311 -> {
                        "Network error"
                    }
                    1312 -> {
                        "Failed to obtain capability information"
                    }
                    1313 -> {
                        "Ability needs to be manually activated"
                    }
                    1314 -> {
                        "Ability requires device activation"
                    }
                    1315 -> {
                        "Capability system error"
                    }
                    1316 -> {
                        "The account does not include this ability"
                    }
                    1317 -> {
                        "Authentication failed"
                    }
                    1318 -> {
                        "No available account"
                    }
                    1319 -> {
                        "Account needs to be manually bound"
                    }
                    1320 -> {
                        "Account is currently being bound"
                    }
                    1321 -> {
                        "Account not yet bound"
                    }
                    1322 -> {
                        "account has expired"
                    }
                    1323 -> {
                        "Insufficient number of accounts"
                    }
                    1324 -> {
                        "The current account does not allow this operation"
                    }
                    1325 -> {
                        "Account or key error"
                    }
                    1326 -> {
                        "Failed to call OPENAPI"
                    }
                    1327 -> {
                        "OPENAPI response error"
                    }
                    // 1341 and 1351 repeat the network-error text of the 1311 block, as they do in
                    // Chinese.
                    1341 -> {
                        "Network error"
                    }
                    1342 -> {
                        "GGA exceeds the service scope"
                    }
                    1343 -> {
                        "GGA format error"
                    }
                    1344 -> {
                        "Account duplicate login"
                    }
                    1345 -> {
                        "SDK error"
                    }
                    1346 -> {
                        "SDK server error"
                    }
                    1347 -> {
                        "NOSR service shutdown"
                    }
                    1348 -> {
                        "Unknown exception"
                    }
                    1351 -> {
                        "Network error"
                    }
                    1352 -> {
                        "Account not yet bound"
                    }
                    2001 -> {
                        "Json parsing exception"
                    }
                    2101 -> {
                        "The device only supports built-in differential"
                    }
                    1331 -> {
                        "Can start failed"
                    }
                    else -> {
                        ""
                    }
                }
            }
        }
    }

    /**
     * Gives zh-cn for CN and en for EN, read from the same lan, so it always matches the language
     * of the error texts.
     */
    fun getLanguageStr(): String {
        return when (lan) {
            Language.CN -> "zh-cn"
            Language.EN -> "en"
        }
    }

    /**
     * Uses its own small code space of 1 to 4, independent of getErrorStr; for example 3 returns
     * network-error text here, while getErrorStr(3) returns an empty string.
     */
    fun getProgressErrorStr(errorCode: Int): String {
        return when (lan) {
            Language.CN -> {
                // Zero, negative codes and anything above 4 fall to else and give an empty string.
                when (errorCode) {
                    1 -> {
                        "断开连接"
                    }
                    2 -> {
                        "获取不到设备信息"
                    }
                    3 -> {
                        "网络错误"
                    }
                    4 -> {
                        "下载失败"
                    }
                    else -> {
                        ""
                    }
                }
            }
            // Same four codes as the Chinese branch; code 1 reads "Device disconnect" here.
            Language.EN -> {
                when (errorCode) {
                    1 -> {
                        "Device disconnect"
                    }
                    2 -> {
                        "Unable to obtain device information"
                    }
                    3 -> {
                        "network error"
                    }
                    4 -> {
                        "Download failed"
                    }
                    else -> {
                        ""
                    }
                }
            }
        }
    }

    /**
     * Takes no code: it always returns the one upgrade-unsupported message for the current lan.
     */
    fun getUpgradeErr(): String {
        return when (lan) {
            Language.CN -> {
                "此设备不支持升级"
            }
            Language.EN -> {
                "Upgrade not supported"
            }
        }
    }
}
