// Stand-in for the G-series watch SDK (com.evmero.protocol): the enums the app and app.standin.GWatch use.
package com.evmero.protocol.model.enums

enum class EFunctionStatus { SUPPORT, SUPPORT_OPEN, SUPPORT_CLOSE, UNSUPPORT, UNKONW }
enum class EPwdStatus { CHECK_SUCCESS, CHECK_AND_TIME_SUCCESS, CHECK_FAIL, SETTING_SUCCESS }
enum class EBPDetectModel { DETECT_MODEL_PRIVATE, DETECT_MODEL_PUBLIC }
enum class ELanguage { CHINA, ENGLISH }
enum class ESex { MAN, WOMEN }
enum class ESocailMsg { PHONE }
enum class ESportType {
    OUTDOOR_RUNNING, OUTDOOR_WALK, INDOOR_RUNNING, INDOOR_WALK, HIKE, TREADMILLS, OUTDOOR_RIDING, INDOOR_RIDING, ELLIPTICAL,
    ROWING_MACHINE, NONE
}
/**
 * Only the 24-hour mode exists here; the SDK also has a 12-hour mode.
 */
enum class ETimeMode { MODE_24 }
enum class EWeatherType { C, F }
enum class EAllSetType { SPO2H_NIGHT_AUTO_DETECT }
enum class ETemperatureUnit { CELSIUS }
