/*
 * Exposes the module's entry points. RCDeviceHandler takes the single shared drive from
 * RCDeviceManager and either initialises it or disconnects it, and RCDeviceDistroy tears that
 * drive down. The ByJs variants accept the JSON-object option form and wrap its optional callbacks
 * in lambdas. The two tables map numeric error codes to Chinese messages, and several codes share
 * one message.
 */
package uts.sdk.modules.rcDevice

import io.dcloud.uts.Map
import io.dcloud.uts._uA

//common
val RCDeviceErrors: Map<Number, String> = Map(_uA(
    _uA(
        82510001,
        "无有效的上下文"
    ),
    _uA(
        82510002,
        "检测到蓝牙没有打开"
    ),
    _uA(
        82510003,
        "用户拒绝了全部或部分蓝牙权限"
    ),
    _uA(
        82510004,
        "没有检索到有效的设备,请打开设备"
    ),
    _uA(
        82510005,
        "设备已断开"
    ),
    _uA(
        82510006,
        "没有检索到有效的设备,请打开设备"
    ),
    _uA(
        82510007,
        "没有检索到有效的设备,请打开设备"
    ),
))
/**
 * Distinct codes may share a message; for example, 1121 to 1127 (there is no 1125) all map to the
 * same text, so only the number tells those cases apart.
 */
val LanlaNixErrors: Map<Number, String> = Map(_uA(
    _uA(
        1001,
        "串口断开"
    ),
    _uA(
        1101,
        "初始化失败"
    ),
    _uA(
        1102,
        "初始化失败"
    ),
    _uA(
        1111,
        "设备已断开"
    ),
    _uA(
        1121,
        "账号出错"
    ),
    _uA(
        1122,
        "账号出错"
    ),
    _uA(
        1123,
        "账号出错"
    ),
    _uA(
        1124,
        "账号出错"
    ),
    _uA(
        1126,
        "账号出错"
    ),
    _uA(
        1127,
        "账号出错"
    ),
    _uA(
        1201,
        "差分服务无响应"
    ),
    _uA(
        1211,
        "网络错误"
    ),
    _uA(
        1212,
        "密码错误"
    ),
    _uA(
        1213,
        "账号过期"
    ),
    _uA(
        1214,
        "账号待激活"
    ),
    _uA(
        1215,
        "账号无效"
    ),
    _uA(
        1216,
        "服务端认证失败"
    ),
    _uA(
        1217,
        "ID错误"
    ),
    _uA(
        1218,
        "账号已登录"
    ),
    _uA(
        1219,
        "账号被禁用"
    ),
    _uA(
        1220,
        "挂载点无效"
    ),
    _uA(
        1221,
        "失败次数超限"
    ),
    _uA(
        1222,
        "服务覆盖，但无差分"
    ),
    _uA(
        1223,
        "DNS解析异常"
    ),
    _uA(
        1224,
        "账号池鉴权入参为空"
    ),
    _uA(
        1225,
        "频繁登录"
    ),
    _uA(
        1226,
        "登录类型错误"
    ),
    _uA(
        1227,
        "账号过期"
    ),
    _uA(
        1228,
        "Cors鉴权失败"
    ),
    _uA(
        1229,
        "设备ID无效"
    ),
    _uA(
        1230,
        "账号类型错误"
    ),
    _uA(
        1231,
        "SDK启动失败"
    ),
    _uA(
        1311,
        "网络错误"
    ),
    _uA(
        1312,
        "获取能力信息失败"
    ),
    _uA(
        1313,
        "能力需要手动激活"
    ),
    _uA(
        1314,
        "能力需要设备端激活"
    ),
    _uA(
        1315,
        "能力系统错误"
    ),
    _uA(
        1316,
        "账号未包含该能力"
    ),
    _uA(
        1317,
        "鉴权失败"
    ),
    _uA(
        1318,
        "无可用账号"
    ),
    _uA(
        1319,
        "需要手动绑定账号"
    ),
    _uA(
        1320,
        "账号正在绑定中"
    ),
    _uA(
        1321,
        "账号尚未绑定"
    ),
    _uA(
        1322,
        "账号已过期"
    ),
    _uA(
        1323,
        "账号数不够"
    ),
    _uA(
        1324,
        "当前账号不允许此操作"
    ),
    _uA(
        1325,
        "账号或秘钥错误"
    ),
    _uA(
        1326,
        "调用OPENAPI失败"
    ),
    _uA(
        1327,
        "OPENAPI响应报文错误"
    ),
    _uA(
        1331,
        "能力启动失败"
    ),
    _uA(
        1341,
        "网络错误"
    ),
    _uA(
        1342,
        "GGA超出服务范围"
    ),
    _uA(
        1343,
        "GGA格式错误"
    ),
    _uA(
        1344,
        "账号重复登录"
    ),
    _uA(
        1345,
        "SDK内部错误"
    ),
    _uA(
        1346,
        "服务端错误"
    ),
    _uA(
        1347,
        "NOSR服务停止"
    ),
    _uA(
        1351,
        "网络错误"
    ),
    _uA(
        1352,
        "账号尚未绑定"
    ),
    _uA(
        1402,
        "账号启动失败"
    ),
    _uA(
        2001,
        "获取账号失败"
    ),
    _uA(
        2002,
        "获取星历失败"
    ),
    _uA(
        3101,
        "差分账号或者密码错误"
    ),
))


fun RCDeviceDistroy(): Unit {
    RCDeviceManager.destroy()
}

/**
 * An existing drive is reused whatever type and model this option names, so only the first option
 * decides which drive is created. If getInstance yields null for an unknown type or model, nothing
 * happens.
 */
fun RCDeviceHandler(option: RCDeviceOption): Unit {
    var drive = RCDeviceManager.getInstance(option)
    if (drive is LanlaNixDrive) {
        // An empty opt means initialise with this option, "disconnect" disconnects, and any other
        // opt value is ignored.
        if (option.opt != "") {
            if (option.opt == "disconnect") {
                drive.disconnect()
            }
        } else {
            drive.init(option)
        }
    }
    // Repeats the branch above for RTKDrive.
    if (drive is RTKDrive) {
        if (option.opt != "") {
            if (option.opt == "disconnect") {
                drive.disconnect()
            }
        } else {
            drive.init(option)
        }
    }
}


/**
 * Entry point for the JS side, with the same effect as RCDeviceDistroy.
 */
fun RCDeviceDistroyByJs(): Unit {
    RCDeviceDistroy()
}

fun RCDeviceHandlerByJs(option: RCDeviceOptionJSONObject): Unit {
    // Each wrapper calls the matching optional callback through ?.invoke, so a callback missing
    // from the JSON object is skipped.
    RCDeviceHandler(
        RCDeviceOption(
            option.type, option.model, option.device, option.connName, option.opt,
            { res: Any ->
                option.logger?.invoke(res)
            },
            { res: RCDeviceDevice ->
                option.connSuccess?.invoke(res)
            },
            { res: Any ->
                option.connFail?.invoke(res)
            },
            { res: String ->
                option.data?.invoke(res)
            }
        )
    )
}
