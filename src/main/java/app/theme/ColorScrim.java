/*
 * Tints surfaces by elevation when a configured overlay is on. computeAlpha turns an elevation in
 * pixels into an overlay fraction. applyTint blends the opaque color with strength by that
 * fraction, adds a faint tint layer, and restores the original alpha. adjustColor applies this
 * only when the overlay is enabled and the color equals baseColor, ignoring alpha.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import app.resources.ConfigKeys;
import colors.PrefReader;
import graphics.ColorUtils;
import resolve.PrefFlags;

public class ColorScrim {
    /**
     * round(255 * 0.02) = round(5.1) = 5, which is the alpha given to the tint layer.
     */
    public static final int DEFAULT_OFFSET = (int) Math.round(255 * 0.02);
    public final boolean enabled;
    public final int strength;
    public final int tint;
    public final int baseColor;
    public final float density;

    public ColorScrim(boolean enabled, int strength, int tint, int baseColor, float density) {
        this.enabled = enabled;
        this.strength = strength;
        this.tint = tint;
        this.baseColor = baseColor;
        this.density = density;
    }

    public ColorScrim(@NonNull Context context) {
        this(PrefFlags.read(context, ConfigKeys.overlayEnabled, false),
                PrefReader.read(context, ConfigKeys.overlayColor, 0),
                PrefReader.read(context, ConfigKeys.overlayTint, 0),
                PrefReader.read(context, ConfigKeys.baseColor, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public float computeAlpha(float elevation) {
        float f = this.density;
        // Zero or negative density or elevation yields no overlay.
        if (f <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        float elevationDp = elevation / f;
        // Elevation is converted to dp and then alpha = min((ln(1 + dp) * 4.5 + 2) / 100, 1); for
        // example, 8 px at density 2 gives 4 dp, ln 5 is about 1.609, and the result is about
        // 0.092.
        return Math.min((((float) Math.log1p(elevationDp) * ((float) 4.5d)) + ((float) 2.0d)) / ((float) 100), (float) 1.0d);
    }

    public int applyTint(int color, float elevation) {
        float alpha = computeAlpha(elevation);
        int originalAlpha = Color.alpha(color);
        int opaqueColor = ColorUtils.withAlpha(color, 255);
        int mixed = PrefReader.blend(opaqueColor, this.strength, alpha);
        if (alpha > 0.0f && this.tint != 0) {
            // The tint layer is added only when there is some overlay and the tint is nonzero.
            mixed = PrefReader.composite(mixed, ColorUtils.withAlpha(this.tint, DEFAULT_OFFSET));
        }
        return ColorUtils.withAlpha(mixed, originalAlpha);
    }

    public int adjustColor(int color, float elevation) {
        return (this.enabled && matchesBaseColor(color)) ? applyTint(color, elevation) : color;
    }

    public final boolean matchesBaseColor(int color) {
        return ColorUtils.withAlpha(color, 255) == this.baseColor;
    }

    public int adjustBaseColor(float elevation) {
        return adjustColor(this.baseColor, elevation);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
