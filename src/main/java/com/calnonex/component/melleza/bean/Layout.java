package com.calnonex.component.melleza.bean;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A static template's layout.json: the canvas size ("{width,height}"), background colour, layers
 * (bottom first) and its AE text layers.
 */
public class Layout {
    public String rootPath = "";
    public String canvas_size = "{1080,1920}";
    public String bg_color;
    public List<Layer> layers = new ArrayList<>();
    /** The fonts of the AE text layers, to be on the device before the template shows. */
    public List<AeFont> AE_FT;

    public Point getCanvasSize() {
        String[] parts = canvas_size.replace("{", "").replace("}", "").split(",");
        try {
            return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (RuntimeException e) {
            return new Point(1080, 1920);
        }
    }

    public List<AeFont> getAe_FT() {
        return AE_FT;
    }
}
