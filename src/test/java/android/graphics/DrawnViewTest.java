/*
 * Checks how drawing reaches the host. A custom view shown in a dialog is sent as a Base64 PNG of
 * its pixels, and a background colour is listed only when it is visible. Translucent paint blends
 * over existing pixels, and copies of a path or shape drawable change without touching their
 * source. shownRoot shows a view as the dialog's content and returns the host's root node for that
 * window, which the tests then inspect.
 */
package android.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import plugin.DrawnView;
import tvbox.runtime.PluginWindows;
import tvbox.runtime.TestHost;

class DrawnViewTest {
    private final Application app = TestHost.app();

    @AfterEach
    void closeWindows() throws Exception {
        PluginWindows.closeAll();
    }

    /**
     * Shows content as the dialog's only view, sized by params, and returns the root node the host
     * receives for that single window.
     */
    private JSONObject shownRoot(View content, ViewGroup.LayoutParams params) throws Exception {
        TestHost.show(() -> {
            Dialog dialog = new Dialog(app);
            dialog.setContentView(content, params);
            dialog.show();
        });
        return TestHost.windows().getJSONObject(0).getJSONObject("root");
    }

    @Test
    void drawnViewReachesTheHostAsAPngOfItsPixels() throws Exception {
        View view = new DrawnView(app);
        view.setBackgroundColor(Color.WHITE);
        // A 120 by 80 px layout sizes the bitmap the view is drawn into, and the decoded PNG must
        // keep those dimensions.
        JSONObject root = shownRoot(view, new ViewGroup.LayoutParams(120, 80));
        assertEquals("image", root.getString("type"));
        assertEquals("#FFFFFFFF", root.getString("background"));
        byte[] png = Base64.getDecoder().decode(root.getString("image"));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());
        // Pixels are stored row by row, so the pixel at x, y sits at y * 120 + x; for example,
        // p[40 * 120 + 30] is x 30 on row 40.
        int[] p = image.pixels;
        assertEquals(Color.RED, p[40 * 120 + 30]);         // circle centre
        assertEquals(0xFF3300CC, p[40 * 120 + 52]);        // near its edge, mostly blue
        assertEquals(Color.GREEN, p[10 * 120 + 90]);       // on the stroke
        assertEquals(Color.GREEN, p[40 * 120 + 110]);
        assertEquals(Color.WHITE, p[20 * 120 + 100]);      // inside the open corner: not filled
        assertEquals(Color.YELLOW, p[60 * 120 + 85]);      // rect interior
        assertEquals(Color.WHITE, p[0]);                   // background
    }

    @Test
    void onlyAVisibleBackgroundColorIsListed() throws Exception {
        LinearLayout row = new LinearLayout(app);
        View colored = new View(app);
        View clear = new View(app);
        colored.setBackgroundColor(0xFF336699);
        clear.setBackgroundColor(Color.TRANSPARENT);
        row.addView(colored);
        row.addView(clear);
        // Both children are plain views in a row; only the opaque one should carry a background
        // key.
        JSONArray children = shownRoot(row, new ViewGroup.LayoutParams(100, 40)).getJSONArray("children");
        assertEquals("#FF336699", children.getJSONObject(0).getString("background"));
        assertFalse(children.getJSONObject(1).has("background"));
    }

    @Test
    void translucentPaintBlendsSourceOver() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 0, 1, 1, paint);
        paint.setColor(0x80FF0000);
        // The second rect covers both pixels. Pixel 0 already holds opaque blue, so source-over
        // with alpha 0x80 (128) gives red 255 * 128 / 255 = 0x80, blue 255 * 127 / 255 = 0x7F and
        // alpha 0xFF. Pixel 1 was transparent, so it keeps the paint as is.
        canvas.drawRect(0, 0, 2, 1, paint);
        // Half red over opaque blue mixes them; over a transparent pixel it stays as painted.
        assertEquals(0xFF80007F, bitmap.pixels[0]);
        assertEquals(0x80FF0000, bitmap.pixels[1]);
    }

    @Test
    void copiesMoveWithoutTheirSource() {
        Path path = new Path();
        path.addRect(0, 0, 10, 10, Path.Direction.CW);
        // Offsetting the copy by 100, 100 must leave the original rectangle's bounds at 0 to 10.
        new Path(path).offset(100, 100);
        RectF bounds = new RectF(0, 0, 0, 0);
        path.computeBounds(bounds, true);
        assertEquals(10f, bounds.right);

        GradientDrawable shape = new GradientDrawable();
        shape.setBounds(0, 0, 10, 10);
        // The drawable made from the constant state takes its own bounds, while the source keeps
        // its right edge at 10.
        shape.getConstantState().newDrawable().setBounds(0, 0, 50, 50);
        assertEquals(10, shape.getBounds().right);
    }
}
