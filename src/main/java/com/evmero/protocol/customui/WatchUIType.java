/*
 * Defines a watch-face type that combines a composed dial image and a system background into the
 * data stream sent to the watch. Subclasses supply the images, the size, the offsets and the ring
 * radius, and getSendInputStream passes them all to WatchImageEncoder. Subclasses also list which
 * element positions they support, and isSupportPosition checks a position against that list by its
 * value.
 */
package com.evmero.protocol.customui;

import android.content.Context;
import android.graphics.Bitmap;

import com.evmero.protocol.model.enums.EWatchUIElementPosition;
import com.evmero.protocol.model.enums.EWatchUIElementType;
import com.evmero.protocol.model.enums.EWatchUIType;
import com.evmero.protocol.util.WatchImageEncoder;

import java.io.InputStream;
import java.util.List;

/**
 * 自定义表盘顶层类
 */
public abstract class WatchUIType {

    /**
     * 基础图片,系统提供的背景图片
     */
    abstract Bitmap getBackground(Context context);

    /**
     * 合成
     *
     * @return 合成好表盘的图片
     */
    abstract Bitmap composeDial(Context context, Bitmap photoBackground);

    /**
     * 背景x 偏移量适配
     */
    abstract int getOffsetX();

    /**
     * 背景y 偏移量适配
     */
    abstract int getOffsetY();

    /**
     * 圆环半径，单位像素,用来做内容适配
     */
    abstract int getRadius();

    /**
     * 宽度 单位像素
     */
    abstract int getWidth();

    /**
     * 高度 单位像素
     */
    abstract int getHeight();

    /**
     * 发送到手表的图片数据流
     */
    public InputStream getSendInputStream(Context context, Bitmap picture) {
        // Sends without the special app compression. Call the three-argument overload directly to
        // turn it on.
        return getSendInputStream(context, picture, false);
    }

    /**
     * 发送到手表的图片数据流
     */
    public InputStream getSendInputStream(Context context, Bitmap picture, boolean useSpecialAppCompression) {
        // The dial geometry is read from the subclass before composing, so the encoder gets the
        // same width, height, offsets and radius that the subclass reports.
        int dialHeight = getHeight();
        int dialWidth = getWidth();
        int dialOffsetX = getOffsetX();
        int dialOffsetY = getOffsetY();
        int radius = getRadius();

        //合成图片
        Bitmap compose = composeDial(context, picture);
        //演示图片
        Bitmap background = getBackground(context);

        // The encoder gets both the composed dial and the plain background, together with the
        // geometry, and its stream is returned unchanged.
        InputStream inputStream = WatchImageEncoder.encode(compose, background,
                dialWidth, dialHeight, dialOffsetX, dialOffsetY, radius, useSpecialAppCompression);
        return inputStream;
    }

    /**
     * 获取UI类型
     */
    public abstract EWatchUIType getUIType();

    /**
     * 获取元素在表盘的对应位图
     *
     * @param elemntType     表盘元素类型
     * @param elementPostion 在表盘中的位置
     */
    public abstract int getElementImg(EWatchUIElementType elemntType, EWatchUIElementPosition elementPostion);

    /**
     * 支持表盘元素的位置
     */
    public abstract List<EWatchUIElementPosition> getSupportPosition();

    /**
     * 判断是否支持元素的位置展示
     */
    public boolean isSupportPosition(EWatchUIElementPosition postion) {
        // Positions are matched by getValue(), not by reference, so any object with the same value
        // counts as supported. postion must not be null, because its getValue() is called.
        boolean support = false;
        for (EWatchUIElementPosition sp : getSupportPosition()) {
            if (sp.getValue() == postion.getValue()) {
                support = true;
                break;
            }
        }
        // Gives false when getSupportPosition() returns an empty list.
        return support;
    }

    /**
     * 获取默认表盘
     */
    public abstract int getDefaultImg();

}
