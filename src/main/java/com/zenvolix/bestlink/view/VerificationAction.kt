package com.zenvolix.bestlink.view

/**
 * 验证码输入框对外公开的方法或属性
 */
interface VerificationAction {


    /**
     * 设置选中下划线的颜色
     * @param bottomSelectedColor 选中下划线的颜色
     */
    fun setBottomSelectedColor(bottomSelectedColor: Int)

    /**
     * 设置默认下划线颜色，即没选中时下划线颜色
     * @param bottomNormalColor 默认下划线颜色
     */
    fun setBottomNormalColor(bottomNormalColor: Int)

    /**
     * 设置选中时的验证码背景色
     * @param selectedBackground 验证码选中后背景色
     */
    fun setSelectedBackgroundColor(selectedBackground: Int)

    /**
     * 输入框位数
     * @param figures 输入框位数
     */
    fun setFigures(figures: Int)

    /**
     * 设置底下划线距离底部边距
     * @param bottomLineHeight 底部下划线距离底部边距
     */
    fun setBottomLineHeight(bottomLineHeight: Int)

    /**
     * 设置验证码之间的间隔
     * @param margin 验证码之间的间隔
     */
    fun setVerCodeMargin(margin: Int)

    /**
     * 设置输入改变的监听接口
     * @param listener 输入改变的监听
     */
    fun setOnVerificationCodeChangedListener(listener: OnVerificationCodeChangedListener)


    /**
     * 验证码输入改变及输入完成的监听
     */
    interface OnVerificationCodeChangedListener {
        /**
         * 输入框输入时执行
         * @param s 输入框中的所有字符
         * @param start 输入字符在输入框中的开始的位置
         * @param before  输入字符删除了多少个字符
         * @param count  输入的字符数
         */
        fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int)

        /**
         * 当输入完成时执行
         * @param s 输入完成时的所有字符
         */
        fun onInputCompleted(s: CharSequence?)
    }


}
