/*
 * A view that draws a temperature curve one point at a time. onDraw scales temp between its own
 * minimum and maximum, draws the points up to currentX, then advances currentX and redraws after
 * 100 ms until every point shows. To restart, temp is replaced and currentX set to 0 before
 * drawChartLine.
 */
package com.example.ozs.zkdm102;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

//车内温度曲线
public class LineChart extends View {
    /**
     * Static, so every LineChart shares it; points past this x are not drawn.
     */
    public static int right = 400;          //曲线的右边界
    public static int gapX = 16;            //两点的横向间距
    public float[] temp = {};
    public int currentX = 0;                //已画出的点数，0 为重新开始
    private Paint paint = new Paint();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public void drawChartLine() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 10, top = 10, bottom = getHeight() - 10;
        //坐标轴
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        if (temp.length == 0) {
            return;
        }
        float min = temp[0], max = temp[0];
        for (float t : temp) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // Pixels per degree; a flat series divides by 1, so every point sits on the bottom axis.
        float scale = (bottom - top) / Math.max(max - min, 1);
        //曲线，逐点画出
        paint.setColor(Color.RED);
        // With left 10 and gap 16, at most 25 points fit before 400 (10 + 24 × 16 = 394).
        for (int i = 0; i <= currentX && i < temp.length && left + i * gapX <= right; i++) {
            float x = left + i * gapX, y = bottom - (temp[i] - min) * scale;
            if (i > 0) {
                canvas.drawLine(x - gapX, bottom - (temp[i - 1] - min) * scale, x, y, paint);
            }
            canvas.drawCircle(x, y, 4, paint);
        }
        if (currentX < temp.length - 1) {
            currentX++;
            postInvalidateDelayed(100);
        }
    }
}
