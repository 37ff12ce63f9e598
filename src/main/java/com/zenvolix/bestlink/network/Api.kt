/*
 * Keeps every network address the app uses as compile-time string constants, sorted into nested
 * objects by feature. Url and WebPage hold complete addresses of web pages shown inside the app.
 * The other objects hold request paths that RxHttp joins to Url.BASE_URL, the one field marked
 * @DefaultDomain. Because the members are const, Kotlin copies their values into each place that
 * reads them, so edits take effect only after the callers are rebuilt. Paths that end with a slash
 * leave room for the caller to append one more segment, such as an ID or a key.
 */
package com.zenvolix.bestlink.network

import rxhttp.wrapper.annotation.DefaultDomain

/**
 * Api itself has no fields or methods; it serves only as the outer name, so a path is written as
 * Api.Personal.LOGIN or Api.Url.BASE_URL.
 */
class Api {

    /**
     * Each H5 constant is a string template over URL_IP; since every piece is constant, the full
     * address is built at compile time and no concatenation happens at runtime.
     */
    object Url {
        /**
         * Private, so it can't be read outside Url; moving the web pages to another host means
         * changing only this value, which then flows into every H5 constant below but not into
         * APP_SHARE_URL.
         */
        private const val URL_IP = "https://m.health-vendor.example"//ip
        /**
         * Everything after '#' is a URL fragment, which browsers keep on the client, so the host
         * sees only the root request and the page's own router picks the route from the fragment.
         */
        const val H5_USER_AGREEMENT = "${URL_IP}/#/pages/privacyAgreement/privacyAgreement" //用户协议
        const val H5_HELP_CENTER = "${URL_IP}/#/pages/helpCenter/helpCenter"//帮助中心
        const val H5_ONLINE_SERVICE = "${URL_IP}/#/pages/intelligent/index"//在线客服
        const val H5_VIP_CENTER = "${URL_IP}/#/pages/member/index"//会员管理
        /**
         * Uses its own host instead of URL_IP, so changing URL_IP leaves this address untouched.
         */
        const val APP_SHARE_URL = "https://information.health-vendor.example/share/index.html"// app首页分享url

        const val H5_QUESTIONNAIRE = "${URL_IP}/#/pages/questionnaire/questionnaire"//问卷调查
        const val H5_PLAN = "${URL_IP}/#/pages/planDetail/index"//方案详情

        /**
         * Anything a caller appends here, such as a '?id=' query, falls inside the fragment, so
         * the page script reads it and the browser does not send it to the server.
         */
        const val H5_ARTICLE_URL = "${URL_IP}/#/pages/newsDetail/newsDetail" //文章详情
        const val H5_FAMILY_HEALTH = "${URL_IP}/#/pages/familyHealthReport/familyHealthReport"//家庭健康报告
        const val H5_FOOD_WAREHOUSE = "${URL_IP}/#/pages/foodWarehouse/foodWarehouse"//食物仓库
        const val H5_SPORT_DETAIL = "${URL_IP}/#/pages/sportDetail/sportDetail"//运动详情
        const val H5_HEALTH_PORTRAIT = "${URL_IP}/#/pages/healthPortrait/healthPortrait"//健康画像
        const val H5_SPORT_STATISTIC = "${URL_IP}/#/pages/sportStatistics/sportStatistics"//运动统计
        const val H5_HEALTH_REPORT = "${URL_IP}/#/pages/healthReport/index"//健康报告
        /**
         * Written as $URL_IP without braces; the result is the same as ${URL_IP}, because the name
         * is followed by '/', which can't continue an identifier.
         */
        const val H5_FOLLOW_UP = "$URL_IP/#/pages/followUp/detail" //随访
        const val H5_UNLOCK_HEALTH_MONTH_REPORT = "$URL_IP/#/pages/unlockReport/unlockHealthReport" //解锁健康月报
        /**
         * This and H5_UNLOCK_HEALTH_MONTH_REPORT share the unlockReport route folder and differ
         * only in the final page name.
         */
        const val H5_UNLOCK_SURVEY_REPORT = "$URL_IP/#/pages/unlockReport/unlockExaminationReport" //解锁体检月报 （付费）

        /**
         * Unlike the two unlock pages above, this one points at the shared pay route rather than
         * at an unlockReport page.
         */
        const val H5_UNLOCK_ECG_RECORD = "$URL_IP/#/pages/pay/pay"//解锁心电记录 （付费）
        const val H5_HEALTH_MAIN = "$URL_IP/#/pages/health/health"  //健康
        const val H5_DISCOVER_MAIN = "$URL_IP/#/pages/index/index"  //发现
        const val H5_QUESTIONNAIRE_RESULT = "$URL_IP/#/pages/questionnaireResult/questionnaireResult"//问卷调查结果页

        @JvmField
        @DefaultDomain
        var BASE_URL = "https://api.health-vendor.example/admin"
    }

    /**
     * Complete external addresses that are opened as they stand and never joined to BASE_URL. The
     * guide articles all share one detail page and differ only in the articleDuid query value, so
     * swapping an article means replacing just that value.
     */
    object WebPage {

        /**
         * Unlike the guides below, this address carries no query, so it opens the store's root
         * page.
         */
        const val KINFIT_ONLINE_STORE = "https://shop.health-vendor.example"  // 官网商城

        /**
         * 各项测量科普文章
         */
        const val HR_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=a4c8614846cc4c8bbe0616445c5748da" // 心率测量
        const val WHAT_IS_HEART_RATE = "https://information.health-vendor.example/news/detail.html?articleDuid=99e5172241ab49bb98477e144714f4ee" // 什么是心率
        const val ECG_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f" // 心电测量
        const val WHAT_IS_HEART_RHYTHM = "https://information.health-vendor.example/news/detail.html?articleDuid=b3ba49df93d04a2a8824bc445ff778fa" // 什么是心律失常
        const val BP_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=ae2165bee9f3488a9a110ac8ac50750d" // 血压测量
        const val OXYGEN_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=b01f285f236e4c90b741bdaddf6330d1" // 血氧测量
        const val HRV_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=ebad6bc8fa24452a9d9221ddd23b7f35" // HRV测量
        const val PPG_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=253fa4bd7cb94fd5a1c6d7b70cc3eaf5" // PPG测量
        const val SLEEP_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=0e030ba3cfde4bfc9c618142cc685662" // 睡眠测量
        const val TEMPERATURE_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=24d511527b2f43fb97c367911038f6df" // 温度测量
        const val SPORT_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=6d8748f2d51047f7bc55eb53261d309d" // 运动消息
        const val CVD_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=46d93e49642b44cf87625a4963d4882c" // CVD测量
        /**
         * The articleDuid value is an opaque identifier, so keep it exactly as it is, character
         * for character, when editing.
         */
        const val BIND_DEVICE_GUIDE = "https://information.health-vendor.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031" // 绑定设备


    }

    /**
     * Account, login and profile paths, all relative to BASE_URL. LOGIN is written as three joined
     * literals, but because it is const, Kotlin folds it into the single string /user/login/login
     * at compile time, the same form the neighbouring paths use.
     */
    object Personal {
        /**
         * 登录
         */
        const val LOGIN = "/user" + "/login" + "/login"

        /**
         * 退出登录
         */
        const val SIGN_OUT = "/user/login/logout"

        /**
         * 上传用户位置信息
         */
        const val UPLOAD_USER_LOCATION = "/geography/fence/upload/location"

        /**
         * 注册
         */
        const val REGISTER = "user/login/register"

        /**
         * 获取短信验证码
         */
        const val SEND_AUTH_CODE = "/user/login/sendSmsCode"

        /**
         * 发送邮件验证码
         */
        const val SEND_EMAIL_AUTH_CODE = "/user/login/sendMailCode"

        /**
         * 获取随机昵称
         */
        const val RANDOM_NICKNAME = "/user/login/getNameRandom"


        /**
         * 校验邮箱验证码
         */
        const val CHECK_EMAIL_AUTH_CODE = "/user/login/mailCodeVerify"

        /**
         * 校验手机验证码
         */
        const val CHECK_PHONE_AUTH_CODE = "/user/login/smsCodeVerify"

        /**
         * 重置| 设置密码
         */
        const val RESET_PASSWORD = "/user/login/resetPwd"

        /**
         * 修改邮箱或者手机号时，提交新的邮箱或者手机号
         */
        const val CHANGE_EMAIL_OR_PHONE = "/user/login/resetPhoneorEmail"

        /**
         * 获取用户基本信息
         */
        const val GET_BASIC_INFO = "/admin/user/getByUid"

        /**
         * 更新用户基本信息
         */
        const val UPDATE_PERSONAL_INFO = "/user/info/updateBasic"

        /**
         * 获取微信信息
         */
        const val GET_WX_INFO = "/user/login/getWxInfo"

        /**
         * 提醒预警和设备开关的配置查询
         */
        const val GET_ALERT_AND_DEVICE_CONFIG = "/user/config/query"

        /**
         * 修改提醒预警和设备开关
         */
        const val UPDATE_ALERT_CONFIG = "/user/config/update"

        /**
         * 获取账号信息
         */
        const val GET_ACCOUNT_INFO = "/user/login/getUserAccountInfo"

        /**
         * 获取基本身体数据
         */
        const val GET_BASIC_BODY_INFO = "/user/info/getBasic"


    }

    /**
     * App-wide platform paths for agreements, start-page and popup adverts, system messages,
     * comment replies and event logging. GET_SYS_CONFIG_BY_KEY ends with a slash, so a key the
     * caller appends becomes the last path segment; for example, appending a key k gives
     * /system/config/configKey/k.
     */
    object Platform {
        /**
         *获取协议
         */
        const val AGREEMENT = "/client/agreement/getAgreement"

        /**
         * 按key获取系统配置
         */
        const val GET_SYS_CONFIG_BY_KEY = "/system/config/configKey/"

        /**
         * 获取开屏页信息
         */
        const val GET_SPLASH_SCREEN = "/advert/start/getStartPage"

        /**
         * 获取弹窗信息
         */
        const val GET_POP_UP = "/advert-popup/getPopup"

        /**
         * 清空系统消息
         */
        const val DEL_ALL_SYS_NOTIFICATION = "/sys/message/app/del/user/msg"

        /**
         * 系统消息列表
         */
        const val SYS_NOTIFICATION_LIST = "/sys/message/app/user/list/message"

        /**
         * 系统消息简览
         */
        const val SYS_NOTIFICATION_GLANCE = "/sys/message/app/user/last/message"

        /**
         * 小红点
         */
        const val NOTIFICATION_BADGE = "/sys/message/app/user/count/unread/message"

        /**
         * 小红点-已读
         */
        const val SET_RED = "/sys/message/app/user/read/message"

        /**
         * 评论回复列表
         */
        const val REPLY_LIST = "/find/comment/reply/list/user"

        /**
         * 最新评论回复
         */
        const val LATEST_REPLY = "/find/comment/reply/last/user"

        /**
         * 上传事件数据
         */
        const val UPLOAD_EVENTS = "/event/log/v1"

        /**
         * 我的评论未读条数
         */
        const val UNREAD_COMMENT_NUM = "/find/comment/reply/un/read/num"

        /**
         * 设置评论已读
         */
        const val SET_COMMENT_READ = "/find/comment/read/reply"
    }

    /**
     * Holds only the path for requesting an upload token; no credential is stored in this object.
     */
    object AliOss {
        /**
         * 获取OSS阿里云token
         */
        const val GET_WRITE_TOKEN = "/tool/aliyun/getSTSToken"

    }

    /**
     * Paths for followed family members: listing, profile edits, verification codes, binding by
     * device scan or by hand, and unbinding. UPDATE_RELATIVE_RELATION and
     * UPDATE_RELATIVE_ALERT_SWITCH hold the same string, so code that compares path values can't
     * tell them apart; only the name used in source differs.
     */
    object Relative {


        /**
         * 获取关注的亲人列表
         */
        const val RELATIVE_LIST = "/family/getFms"

        /**
         * 获取关注的亲人的基本信息
         */
        const val GET_RELATIVE_BASIC_INFO = "/family/getFmBasic"

        /**
         * 设置是否关怀提醒
         */
        const val SEND_SWITCH_USER_MESSAGE = "/family/careNotify"

        /**
         * 更新亲人的基本资料
         */
        const val UPDATE_RELATIVE_INFO = "/family/updateFmBasic"

        /**
         * 添加亲人---发送手机验证码
         */
        const val SEND_PHONE_AUTH_CODE = "/family/sendSmsCode"

        /**
         * 添加亲人---发送邮件验证码
         */
        const val SEND_EMAIL_AUTH_CODE = "/family/sendMailCode"

        /**
         * 扫码绑定亲人设备
         */
        const val BIND_RELATIVE_BY_IMEI = "/family/bindDevice"

        /**
         * 手动添加亲人进行绑定
         */
        const val BIND_RELATIVE = "/family/bind"

        /**
         * 解绑亲人
         */
        const val UNBIND_RELATIVE = "/family/unbind"

        /**
         * 通过FmUid更新关注与被关注者对应的开关关系
         */

        const val UPDATE_RELATIVE_RELATION = "/family/updateFmRelation"

        /**
         * 通过FmUid更新关注与被关注者闹钟开关
         */
        const val UPDATE_RELATIVE_ALERT_SWITCH = "/family/updateFmRelation"


    }

    /**
     * 设备
     */
    object Device {

        /**
         * 获取平台列表
         */
        const val PLATFORM_DEVICE = "/client/device/list"

        /**
         * 获取指定平台的设备列表
         */
        const val PLATFORM_DEVICE_DETAIL = "/client/device"

        /**
         * 获取指定别名的设备列表
         */
        const val GET_BY_DEVICE_ALIAS = "/client/device/by/alias"

        /**
         * 申请绑定设备
         */
        const val ADD_OR_UPDATE_DEVICE = "/user/device/match"

        /**
         * 解绑设备
         */
        const val UNBIND_DEVICE = "/user/device/removeMatch"


        /**
         * 获取配对设备列表
         */
        const val GET_PAIRED_DEVICE = "/user/device/getUserMatch"

        /**
         * 获取设备信息
         */
        const val GET_DEVICE_INFO = "/device/getByUuid"

        /**
         * 获取设备型号信息
         */
        const val GET_DEVICE_MODEL_INFO = "/device/getInfoByUuid"

        /**
         * 删除设备
         */
        const val DELETE_DEVICE = "/user/device/delMatch"

        /**
         * 修改设备密码
         */
        const val CHANGE_DEVICE_PASSWORD = "/user/device/updateMatchPw"

        /**
         * 通过经纬度获取天气信息
         */
        const val GET_WEATHER_BY_LAT_LNG = "user/device/weather"

        /**
         * A second weather path under /user/device, next to GET_WEATHER_BY_LAT_LNG; the two are
         * separate constants, so which service a screen queries depends on which one its caller
         * names.
         */
        const val GET_WEATHER_GD = "/user/device/gdWeather"

        /**
         * 获取电子围栏列表
         */
        const val F_FENCE_LIST = "/geography/fence/list/by/user"

        /**
         * 删除电子围栏
         */
        const val F_DELETE_FENCE = "/geography/fence/del"

        /**
         * 发送指令给设备端
         */
        const val F_SEND_COMMAND = "/device/send/command"

        /**
         * 设置电子围栏
         */
        const val F_SET_FENCE = "/geography/fence/"

        /**
         * 修改电子围栏信息
         */
        const val F_UPDATE_FENCE = "/geography/fence/update/"

    }

    object Doctor {
        const val BIND_DOCTOR = "/doctor/bind"
        /**
         * Ends with a slash while BIND_DOCTOR doesn't, so text appended here becomes a new path
         * segment, whereas text appended to BIND_DOCTOR would extend its last segment.
         */
        const val UNBIND_DOCTOR = "/doctor/cancel/bind/"

    }

    /**
     * 首页
     */
    object Home {
        //健康模块卡片列表
        const val HOME_MODULE_LIST = "/user/home/getHealthCards"

        //健康模块摘要卡片
        const val HOME_MODULE_SUMMARY_LIST = "/user/home/getHealthCardsSummary"

        //健康模块--具体提醒点
        const val HOME_WARNING_CARD_INFO = "/user/home/getHealthBox"

        //健康模块--动态info
        const val HOME_DYNAMIC_CARD_INFO = "/user/home/getMessageBox"

        //编辑健康模块卡片排序
        const val EDIT_MODULE_LIST = "/user/home/rearrangeCards"

        //首页文章列表
        const val HOME_ARTICLE = "/find/article/list/base/article"
    }

    /**
     * 数据摘要模块
     */
    object DataSummaryModule {

        //指标汇总
        const val MODULE_MEASURE_LIST = "/user/module/getMeasureBox"

        //指标调控目标
        const val CONTROL_TARGET_LIST = "/user/health/getControlTargets"

        //数据摘要模块--具体提醒点
        const val MODULE_WARNING_CARD_INFO = "/user/module/getHealthBox"

        //心电--具体提醒点
        const val ECG_WARNING_CARD_INFO = "/measure/ecg/getHealthBox"

        //评估列表
        const val EVALUATION_LIST = "/user/module/getEvaluationBox"

        //风险评估历史记录
        const val RISK_HISTORY_RECORD = "/user/module/getGradeRecords"

        //数据摘要模块--的动态数据
        const val MODULE_DYNAMIC_CARD_INFO = "/user/module/getMessageBox"

        //问卷
        const val QUESTIONNAIRE_LIST = "/questionnaire/app/page"

        //测量推荐文章
        const val GET_MODULE_ARTICLE = "/measure/queryMaterialArticle"

        //问卷历史记录
        const val EVALUATION_HISTORY_RECORD = "/questionnaire/result/history"

    }

    /**
     * 指标数据
     */
    object Measure {
        /**
         * 提交用户数据
         */
        const val COMMIT_DATA = "/measure/upload"

        /**
         * 提交批量数据
         */
        const val COMMIT_BATCH_DATA = "/measure/uploadBatch"

        /**
         * 查询是否存在测量数据
         */
        const val HAS_DATA = "/measure/hasMeasured"

        /**
         * 获取日数据
         */
        const val DAILY_DATA = "/measure/getDaily"

        /**
         * 获取周数据
         */
        const val WEEKLY_DATA = "/measure/getWeekly"

        /**
         * 获取月数据
         */
        const val MONTHLY_DATA = "/measure/getMonthly"

        /**
         * 获取年数据
         */
        const val YEARLY_DATA = "/measure/getYearly"

        /**
         * 获取月有数据时间-- 日历打点
         */
        const val HAS_MEASURED_DATE = "/measure/hasMeasuredDate"

        /**
         * ppg 测量记录列表
         */
        const val PPG_LIST = "/heart/ppg/result/list"

        /**
         * ppg 测量统计
         */
        const val PPG_STATISTIC = "/heart/ppg/result/count"

        /**
         * ppg 区间统计数据
         */
        const val PPG_STATISTIC_RANGE = "/heart/ppg/result/countV2"

        /**
         * ppg 测量详情
         */
        const val PPG_DETAIL = "/ppg/ppg/datail"

        /**
         * hrv 测量记录数量
         */
        const val HRV_RECORD_LIST = "/ppg/ppg/hrv/count"

        /**
         * 获取Hrv上传数据
         */
        const val HRV_RRI_LIST = "/ppg/ppg/hrv/list"

        /**
         * 获取心电记录概述
         */
        const val ECG_RECORD_LIST = "/measure/ecg/list"

        /**
         * 获取心电具体数据
         */
        const val ECG_DETAIL = "/measure/ecg/getOne"

        /**
         * 获取最新的一条心电数据
         */
        const val ECG_LATEST_RESULT = "/measure/ecg/getLatestOne"

        /**
         * 获取心电数据的统计数据
         */
        const val ECG_STATISTIC = "/measure/ecg/getStatistic"

        /**
         * 解锁心电记录
         */
        const val UNLOCK_ECG_RECORD = "/measure/unlock/ecg/"

        /**
         * 血压校准
         */
        const val CALIBRATION_BP = "/bp/calibration/data"

    }

    /**
     * CVD模型
     */
    object CVD {
        /**
         * 获取cvd最新数据
         */
        const val CVD_LATEST_RESULT = "/user/cvd/cvdCalculate"

        /**
         * 计算cvd
         */
        const val CVD_CALCULATE_RISK = "/user/cvd/cvdCalculateByFactor"

        /**
         * 获取用户身体形状
         */
        const val USER_SHAPE = "/user/cvd/getUserShape"
    }

    /**
     * 运动模块
     */
    object SportMode {

        /**
         * 批量上传运动数据
         */
        const val BATCH_UPLOAD = "/sport/data/batch/upload/single"

        /**
         * 获取日单次运动记录
         */
        const val DAILY_SPORT_RECORD = "/sport/data/sport/single/list/day"

        /**
         * 获取周单次运动记录
         */
        const val WEEKLY_SPORT_RECORD = "/sport/data/sport/single/list/week"

        /**
         * 获取年单次运动记录
         */
        const val YEARLY_SPORT_RECORD = "/sport/data/sport/single/list/year"

        /**
         * 获取月单次运动记录
         */
        const val MONTHLY_SPORT_RECORD = "/sport/data/sport/single/list/month"

        /**
         * 获取单次运动数据
         */
        const val SINGLE_SPORT_RECORD_DETAIL = "/sport/data/sport/single/detail"

        /**
         * 获取运动足迹
         */
        const val SINGLE_SPORT_RECORD_FOOTPRINT = "/sport/data/sport/single/footprint"

        /**
         * 获取运动每一分钟数据
         */
        const val SINGLE_SPORT_RECORD_MINUTES = "/sport/data/minute/list"

        /**
         * 获取运动推荐数据
         */
        const val GET_RECOMMEND_SPORT = "/health/sports/recommend"

        /**
         * 获取周运动目标数据
         */
        const val WEEK_STATISTIC = "/sport/data/user/week/target"

    }

    /**
     * UPLOAD_FEEDBACK_INFO ends with a slash and COMMIT_TICKET does not; text appended to the
     * former starts a new path segment.
     */
    object FeedBack {

        /**
         * 意见反馈
         */
        const val UPLOAD_FEEDBACK_INFO = "/client/suggest/"

        /**
         * 提交工单
         */
        const val COMMIT_TICKET = "/work/order/addWorkOrder"
    }

    /**
     * Points only at the newest questionnaire result; the full history path is
     * DataSummaryModule.EVALUATION_HISTORY_RECORD, under the same /questionnaire prefix.
     */
    object Questionnaire {
        /**
         * 问卷结果
         */
        const val RESULT = "/questionnaire/newest/result"
    }

    /**
     * DYNAMIC_BOX is the /user/health variant of the getMessageBox action;
     * Home.HOME_DYNAMIC_CARD_INFO and DataSummaryModule.MODULE_DYNAMIC_CARD_INFO name the same
     * action under /user/home and /user/module.
     */
    object Health {
        /**
         * 动态盒子
         */
        const val DYNAMIC_BOX = "/user/health/getMessageBox"

    }

    /**
     * 健康仓库
     */
    object HealthWarehouse {

        /**
         * 获取运动仓库
         */
        const val SPORT_WAREHOUSE = "/health/sports/selectPage"

        /**
         * 测量方案
         */
        const val HEALTH_PLAN = "/scheme/selectPage"

    }

    /**
     * Consultation paths: one sends a message, one lists the records and one counts the unread
     * ones, all under the same user prefix.
     */
    object ExpertConsult {

        /**
         * 专家问诊消息推送
         */
        const val SEND_MESSAGE = "/expert/consulta/user/push"

        /**
         * 获取问诊消息列表
         */
        const val GET_RECORDS_LIST = "/expert/consulta/user/records/list"

        /**
         * 获取未读数量
         */
        const val GET_UNREAD_NUM = "/expert/consulta/user/unread/count"

    }

    /**
     * Two parallel sets of three paths, each with a catalogue page, the user's history and an add
     * call: one set for diseases and one for operations.
     */
    object HealthDocument {
        const val GET_MEDICAL_LIST = "/health/archives/selectDiseasePage" //疾病清单
        /**
         * The history path and its add call share a prefix; the add path is the history path plus
         * /add.
         */
        const val GET_MEDICAL_HIS_DATA = "/health/archives/disease/history" //疾病历史
        const val UPDATE_MEDICAL_HIS_DATA = "/health/archives/disease/history/add" //更新疾病历史
        const val GET_SURGERY_LIST = "/health/archives/selectOperationPage" //手术清单
        /**
         * The SURGERY constants map to server paths that say operation, so search for that word
         * when matching a request to its constant.
         */
        const val UPDATE_SURGERY_DATA = "/health/archives/operation/history/add" //手术清单添加
        const val GET_SURGERY_HIS_DATA = "/health/archives/operation/history" //手术清单历史
    }

    /**
     * 健康报告
     */
    object HealthReport {
        /**
         * 个人中心体检报告
         */
        const val GET_SURVEY_REPORT_SUMMARY = "/check/report/page"

        /**
         * 上传体检报告
         */
        const val UPLOAD_SURVEY_REPORT = "/check/report/upload"

        /**
         * 体检报告详情
         */
        const val GET_SURVEY_REPORT_DETAIL = "/check/report/"

        //获取月报列表
        const val GET_REPORT_MONTH = "/health/report/month/list"
    }

    /**
     * Regions are fetched top-down: the country list first, then each level's children by parent
     * ID. SEARCH_BY_NAME ends with a slash; if a city name is appended as a path segment,
     * characters outside the URL-safe set, such as Chinese text, must be percent-encoded first.
     */
    object Area {
        /**
         * 获取国家列表
         */
        const val LIST_COUNTRY = "/region/all/country/list"

        /**
         * 根据父ID获取子集Area
         */
        const val GET_AREA_BY_PARENT = "/region/by/parent"

        /**
         * 根据地区名称查询区域信息
         */
        const val SEARCH_BY_NAME = "/region/by/city/name/"

    }

    /**
     * Group chat paths for sending a voice recording, reading history, listing groups and their
     * members, pinning a group, editing it and resetting its unread count.
     */
    object MiniChat {
        /**
         * 上传录音文件
         */
        const val UPLOAD_AMR = "/chat/group/send/voice"

        /**
         * 群聊记录
         */
        const val GET_CHAT_RECORD = "/chat/group/chat/record"

        /**
         * 获取群聊列表
         */
        const val GET_GROUP_LIST = "/chat/group/list"

        /**
         * 获取群聊成员列表
         */
        const val GET_GROUP_MEMBER_LIST = "/chat/group/user/list"

        /**
         * 群聊置顶开关
         */
        const val TOP_OR_NOT = "/chat/group/top/one"

        /**
         * 更新群聊信息
         */
        const val UPDATE_GROUP_INFO = "/chat/group/update"

        /**
         * 清除未读消息计数
         */
        const val CLEAR_UNREAD_TIP = "/chat/group/clear/unread/num"
    }

    /**
     * ADD_OR_UPDATE_MEMO serves both creating and updating a memo under one path, while deletion
     * goes to the .../list path. ADD_OR_UPDATE_MEMO and MEMO_SWITCH end with a slash, so an
     * appended value forms a new segment.
     */
    object Memo {

        /**
         * 获取备忘列表
         */
        const val GET_MEMO_LIST = "/memoria/book/user"

        /**
         * 添加或者更新备忘
         */
        const val ADD_OR_UPDATE_MEMO = "/memoria/book/"

        /**
         * 删除备忘
         */
        const val DELETE_MEMO = "/memoria/book/list"

        /**
         * 备忘开关
         */
        const val MEMO_SWITCH = "/memoria/book/switch/"
    }

    /**
     * GET_USER_VIP_INFO and GET_RELATION_VIP_LIST end with a slash, so a value appended to them
     * forms a new path segment; GET_FREE_VIP has no trailing slash.
     */
    object Vip {

        /**
         * 获取免费VIP
         */
        const val GET_FREE_VIP = "/vip/device/memberActivation"

        /**
         * 获取用户vip信息
         */
        const val GET_USER_VIP_INFO = "/user/info/get/vip/info/"

        /**
         * 获取设备的关联关系VIP
         */
        const val GET_RELATION_VIP_LIST = "/vip/device/switch/friends/"

    }

    /**
     * SIM card and device contact paths: a real-name check link and its status, the device's
     * allowed-number book (query, add, batch delete), card activation and card state. Four of them
     * end with a slash, so an appended value becomes a new path segment.
     */
    object CardPlatform {

        /**
         * 获取EC实名认证地址
         */
        const val GET_CARD_EC_LINK = "/recharge/lines/get-ecv5-real-links"

        /**
         * 获取EC实名认证状态
         */
        const val GET_CARD_EC_STATUS = "/recharge/lines/get-ecv5-real-status"

        /**
         * 白名单查询
         */
        const val GET_WHITE_LIST = "/device/query/address/book"

        /**
         * 白名单添加
         */
        const val ADD_WHITE_NUMBER = "/device/add/address/book/"

        /**
         * 白名单删除
         */
        const val BATCH_DELETE_WHITE_NUMBER = "/device/del/address/book/"

        /**
         * sim卡激活
         */
        const val ACTIVATE_CARD = "/recharge/order/active/order/"

        /**
         * 获取sim卡状态
         */
        const val GET_CARD_STATUS = "/recharge/order/sim/state/"


        const val QUERY_NUMBER_BY_IMEI = "/device/qeury/number"//通过IMEI查询号码

    }

    /**
     * Blood-sugar grade counts by week, month and year, plus manual upload, a time-range query and
     * monitoring. HB_1AC_MONITORING sits here but uses the /hemog prefix shared with
     * GlycatedHemoglobin, where the history and yearly totals live.
     */
    object BloodSugar {

        /**
         * 获取月血糖数据
         */
        const val GET_RESULT_BY_MONTH = "/bs/countBsGradebyMonth"

        /**
         * 获取周血糖数据
         */
        const val GET_RESULT_BY_WEEK = "/bs/countBsGradebyWeek"

        /**
         * 获取年血糖数据
         */
        const val GET_RESULT_BY_YEAR = "/bs/countBsGradebyYear"

        /**
         * 血糖数据上传
         */
        const val UPLOAD_DATA_MANUAL = "/bs/upload"

        /**
         * 获取某段时间内血糖数据
         */
        const val GET_DATA_LIST_BY_TIME_RANGE = "/bs/getTimeRange"


        /**
         * 糖化血红蛋白数据
         */
        const val HB_1AC_MONITORING = "/hemog/selectLast"

        /**
         * 血糖监测
         */
        const val BLOOD_SUGAR_MONITORING = "/bs/monitor"
    }

    /**
     * All three paths share /hemog; the latest single reading is fetched through
     * BloodSugar.HB_1AC_MONITORING (/hemog/selectLast), not through this object.
     */
    object GlycatedHemoglobin {

        /**
         * 糖化血红蛋白历史记录
         */
        const val GET_DATA_HISTORY = "/hemog/selectHistory"

        /**
         * 糖化血红蛋白手动上传
         */
        const val UPLOAD_DATA_MANUAL = "/hemog/add"

        /**
         * 糖化血红蛋白年统计结果
         */
        const val GET_STATISTICS_RESULT = "/hemog/year/statistics"
    }

    /**
     * Mac注册
     */
    object MacRegister {

        /**
         * mac地址是否存在
         */
        const val MAC_IS_EXIT = "/device/existMac"

        /**
         * 兑换码兑换服务
         */
        const val REDEEM_MAC_BIND = "/device/redeemMacBindDevice"

    }

    /**
     * 微信支付
     */
    object WeChatPay {

        /**
         * 微信支付
         */
        const val WX_PAY = "wxpay/appPay"

    }


}
