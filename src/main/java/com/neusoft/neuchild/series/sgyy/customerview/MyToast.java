/*
 * Static helpers that show a centered toast built from a custom layout, with the message placed in
 * that layout's TextView. The resource-id overload resolves the string and then delegates to the
 * String overload.
 */
package com.neusoft.neuchild.series.sgyy.customerview;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.neuchild.series.sgyy.R;

public class MyToast {
    /**
     * resId must name a string resource, or getString throws Resources.NotFoundException.
     */
    public static void toast(Context context, int resId, int duration) {
        Resources res = context.getResources();
        toast(context, res.getString(resId), duration);
    }

    public static void toast(Context context, String msg, int duration) {
        //创建一个Toast提示消息
        Toast toast = new Toast(context);

        //设置Toast提示消息在屏幕上的位置，依次是相对于屏幕居中，横向偏移0像素，纵向偏移0像素
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);

        //获取LayoutInflater对象
        LayoutInflater inflater = LayoutInflater.from(context);

        // No parent is passed, so the view is inflated without any parent layout params; the Toast
        // hosts it as its own window content.
        View view = inflater.inflate(context.getResources().getLayout(R.layout.toast_custom), null);
        TextView tv = view.findViewById(R.id.tv_toast);
        tv.setText(msg);
        //设置toast显示的View
        toast.setView(view);

        //设置Toast的显示时间
        toast.setDuration(duration);
        toast.show();
    }
}
