package com.beltavex.custom.preview.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    /**
     * 判断当前设备是否处于横屏方向
     *
     * @param context 上下文 Context 对象
     * @return 如果当前设备是横屏，则返回 true，否则返回 false
     */
    public static boolean isLandscapeOrientation(Context context) {
        // Both square and undefined orientations count as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
