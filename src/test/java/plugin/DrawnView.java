package plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

/**
 * A plugin's custom-drawn view. It lives outside android.*, because PluginWindows.drawsItself only
 * counts onDraw overrides in non-framework classes.
 */
public class DrawnView extends View {
    public DrawnView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A circle at (30, 40), radius 25: pure red out to half the radius, then towards blue.
        Paint paint = new Paint();
        // The stops {0, .5, 1} pair with the three colors, so repeating red at 0 and .5 keeps the
        // inner half solid red; the circle's radius equals the gradient's, so CLAMP never shows.
        paint.setShader(new RadialGradient(30, 40, 25, new int[] {Color.RED, Color.RED, Color.BLUE},
                new float[] {0, .5f, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(30, 40, 25, paint);
        // An open green corner stroked 4 wide, then a yellow rect.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        Path path = new Path();
        path.moveTo(70, 10);
        path.lineTo(110, 10);
        path.lineTo(110, 70);
        canvas.drawPath(path, paint);
        // The stroke paint is reused; its width of 4 stays set but does not affect FILL.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(new Rect(75, 50, 95, 70), paint);
    }
}
