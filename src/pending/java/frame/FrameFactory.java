/*
 * Builds render Frame objects of two kinds: a fixed set of five asset-backed frames held in a
 * static list, and solid-color frames made from an inline shader pair. For a color frame, the hex
 * string is parsed and turned into a one-element JSON uniform array. Its vec3 value feeds the
 * rgbColor uniform of the fragment shader.
 */
package frame;

import android.content.Context;
import android.graphics.Color;

import com.lanrovo.render.engine.data.Frame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameFactory {
    /**
     * Shared by all callers. It is filled on the first call that finds it null or empty, using
     * that call's Context.
     */
    private static List<Frame> cachedFrames;
    private static String[] presetColors = {
            "#ffffff",
            "#000000",
            "#5eccff",
            "#3ed580",
            "#7d7d7d",
            "#ff6c8b",
            "#ffc601",
    };

    public static List<Frame> loadFrames(Context context) {
        if (cachedFrames == null || cachedFrames.size() == 0) {
            cachedFrames = new ArrayList<>();

            Frame frame = new Frame(context, "frame/blur");
            // Only the blur frame gets a loop count, set to 6.
            frame.setLoopNum(6);
            cachedFrames.add(frame);
            cachedFrames.add(new Frame(context, "frame/wave"));
            cachedFrames.add(new Frame(context, "frame/grid"));
            cachedFrames.add(new Frame(context, "frame/dot"));
            cachedFrames.add(new Frame(context, "frame/glass"));
        }
        // The same list instance is returned each time, so a change one caller makes to it is seen
        // by later callers.
        return cachedFrames;
    }

    public static Frame createColorFrame(Context context, String color) {
        String vertexStr = "attribute vec4 aPosition;" +
                "attribute vec2 aTextureCoord;" +
                "varying vec2 vTextureCoord;" +
                "void main() {" +
                "    gl_Position = aPosition;" +
                "    vTextureCoord = aTextureCoord;" +
                "}";
        // Paints every fragment with rgbColor at full alpha; the texture coordinate is received
        // but never sampled.
        String fragmentStr = "precision mediump float; \n" +
                "varying highp vec2 vTextureCoord; \n" +
                "uniform vec3 rgbColor; \n" +
                "void main() { \n" +
                "    gl_FragColor = vec4(rgbColor, 1); \n" +
                "}";
        Frame frame = new Frame(context, vertexStr, fragmentStr, buildColorUniform(color));
        frame.setName(color, "ColorFrame");
        return frame;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unparseable string. For "#5eccff",
     * red 94/255 ≈ 0.369, green 204/255 = 0.8, blue 255/255 = 1.0.
     */
    private static JSONArray buildColorUniform(String color) {
        int clr = Color.parseColor(color);
        JSONObject uniform = new JSONObject();
        JSONArray values = new JSONArray();
        try {
            values.put(1.0f * Color.red(clr) / 255);//red
            values.put(1.0f * Color.green(clr) / 255);//green
            values.put(1.0f * Color.blue(clr) / 255);//blue
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The name must match the uniform declared in the fragment shader, and the vec3 type
            // matches its three values.
            uniform.put("type", "vec3");
            uniform.put("name", "rgbColor");
            uniform.put("value", values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray uniforms = new JSONArray();
        uniforms.put(uniform);
        return uniforms;
    }

}
