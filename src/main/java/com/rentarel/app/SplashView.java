package com.rentarel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Стартовый экран: логотип по центру, по которому периодически проходит светлый блик.
 */
final class SplashView extends View {

    /** Длительность одного прохода блика. */
    static final long PASS_MS = 1100;
    /* Период анимации; блик проходит за PASS_MS, остаток цикла — пауза. */
    private static final long CYCLE_MS = 1800;

    private final Drawable logo;
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shift = new Matrix();
    private final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
    private LinearGradient band;
    private float t;

    SplashView(Context ctx) {
        super(ctx);
        setBackgroundColor(ctx.getColor(R.color.bg));
        logo = ctx.getDrawable(R.drawable.splash_logo);
        shine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        anim.setDuration(CYCLE_MS);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            t = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling keeps the endless animator from invalidating a view that is no longer
        // attached.
        anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = logo.getIntrinsicWidth();
        int h = logo.getIntrinsicHeight();
        int ox = (getWidth() - w) / 2;
        int oy = (getHeight() - h) / 2;
        logo.setBounds(ox, oy, ox + w, oy + h);

        /* Логотип рисуется в отдельном слое, чтобы SRC_ATOP закрашивал только его пиксели. */
        int save = c.saveLayer(ox, oy, ox + w, oy + h, null);
        logo.draw(c);

        float bw = w * 0.30f;
        // Built once from the first frame's width and never rebuilt afterwards.
        if (band == null) {
            /* Края полосы прозрачные, середина полупрозрачно-белая. */
            band = new LinearGradient(0, 0, bw, bw * 0.45f,
                new int[] { 0x00000000, 0x6EFFFFFF, 0x00000000 }, null, Shader.TileMode.CLAMP);
        }
        /* Доля прохода в текущем цикле; smoothstep гасит скорость на концах прохода. */
        float p = Math.min(1f, t * CYCLE_MS / PASS_MS);
        // t runs from 0 to 1 over 1800 ms. Scaled by 1800/1100, it reaches 1 about 1100 ms in, and
        // p then stays at 1 for the last 700 ms, which holds the band past the logo. Smoothstep
        // maps 0.25 to 0.156 and 0.5 to 0.5.
        p = p * p * (3f - 2f * p);          // smoothstep
        float travel = w + bw * 2.2f;       // путь полосы за проход
        // The band starts 1.6 band widths left of the logo and ends 0.6 band widths past its right
        // edge, so it is off the logo at both ends. Example: w = 200 gives bw = 60, a start at ox
        // - 96 and a travel of 332.
        shift.setTranslate(ox - bw * 1.6f + travel * p, oy);
        band.setLocalMatrix(shift);
        shine.setShader(band);
        c.drawRect(ox, oy, ox + w, oy + h, shine);

        c.restoreToCount(save);
    }
}
