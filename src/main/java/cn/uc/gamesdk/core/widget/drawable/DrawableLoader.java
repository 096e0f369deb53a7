/*
 * Builds a drawable from an image on the classpath, such as update_bg.png under
 * /cn/uc/gamesdk/res, using the context's resources for density.
 */
package cn.uc.gamesdk.core.widget.drawable;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 读取随SDK发布的图片
 */
public class DrawableLoader {

    public static Drawable load(Context context, String path) {
        return new BitmapDrawable(context.getResources(), DrawableLoader.class.getResourceAsStream(path));
    }
}
