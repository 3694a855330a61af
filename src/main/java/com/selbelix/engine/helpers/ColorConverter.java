/*
 * Converts between sRGB in the range 0 to 1 and a polar CIE LUV form: hue in degrees, saturation
 * as a percent of the largest in-gamut chroma, and lightness from 0 to 100. Each direction runs
 * through linear RGB, XYZ and LUV, sharing the gamma helpers, both matrices and maxChroma. Because
 * saturation is scaled by maxChroma for the same lightness and hue, 100 always marks the gamut
 * edge.
 */
package com.selbelix.engine.helpers;

public final class ColorConverter {

    private static double PI = StrictMath.PI;
    /**
     * These are the CIE lightness thresholds that split the cube-root segment of the curve from
     * its linear segment.
     */
    private static float epsilon = 0.008856f, kappa = 903.3f;
    /**
     * These are the u' and v' chromaticities of the reference white, which are subtracted so that
     * white has zero u and v.
     */
    private static float refU = 0.19784f, refV = 0.46834f;
    /**
     * This is the D65 reference white in XYZ.
     */
    private static float whitePointX = 0.95047f, whitePointY = 1.00000f, whitePointZ = 1.08883f;
    /**
     * Rows map XYZ to linear sRGB, and rgbToXyzMatrix below is the inverse mapping.
     */
    private static float[][] xyzToRgbMatrix = new float[][] {
            {
                    3.2406f, -1.5372f, -0.4986f
            }, {
                    -0.9689f, 1.8758f, 0.0415f
            }, {
                    0.0557f, -0.2040f, 1.0570f
            }
    };
    private static float[][] rgbToXyzMatrix = new float[][] {
            {
                    0.4124f, 0.3576f, 0.1805f
            }, {
                    0.2126f, 0.7152f, 0.0722f
            }, {
                    0.0193f, 0.1192f, 0.9505f
            }
    };

    /**
     * Applies the sRGB transfer curve: linear up to 0.0031308, otherwise 1.055 times x to the
     * power 1/2.4, minus 0.055. For example, 0.5 gives about 0.735.
     */
    private static float gammaCompress(float arg) {
        float result;
        if (arg <= 0.0031308) {
            result = 12.92f * arg;
        } else {
            result = (float)(1.055 * Math.pow(arg, 0.4166666567325592) - 0.055);
        }
        return result;
    }

    /**
     * Largest chroma that stays inside the RGB gamut for the given lightness and hue.
     */
    private static float maxChroma(float l, float h) {
        float hRad = (float)(h / 360.0f * 2.0f * PI);
        float hSin = (float)Math.sin(hRad);
        float hCos = (float)Math.cos(hRad);
        // 1560896 is 116 cubed, so this is ((l + 16) / 116) cubed, the Y value for lightness l.
        float y = (float)(Math.pow(16.0f + l, 3.0) / 1560896.0);
        if (!(y > 0.008856)) {
            y = (float)(l / 903.3);
        }
        float chroma = Float.POSITIVE_INFINITY;
        // For each RGB row and each bound t (0 and 1), this solves for the chroma at which that
        // channel reaches the bound along the hue line. It keeps the smallest positive result, and
        // returns +Infinity when none is positive, for example at l = 0.
        for (int i = 0; i < 3; ++i) {
            float[] row = xyzToRgbMatrix[i];
            float m1 = row[0];
            float m2 = row[1];
            float m3 = row[2];
            float top = (float)((0.99915 * m1 + 1.05122 * m2 + 1.14460 * m3) * y);
            float bottom = ((float)(0.12949 * m3 - 0.38848 * m1) * hCos
                    + (float)(0.86330 * m3 - 0.17266 * m2) * hSin) * y;
            for (int t = 0; t < 2; ++t) {
                float u = (float)(l * (top - 1.05122 * (float)t)
                        / (bottom + 0.17266 * hSin * (float)t));
                if ((u > 0.0f) && (u < chroma)) {
                    chroma = u;
                }
            }
        }
        return chroma;
    }

    /**
     * Three-term dot product that applies one matrix row to a vector.
     */
    private static float dot(float[] x, float[] y) {
        float sum = 0.0f;
        for (int i = 0; i <= 2; ++i) {
            sum += (y[i] * x[i]);
        }
        return sum;
    }

    /**
     * Converts hue, saturation (percent of the maximum chroma) and lightness to RGB.
     */
    public static float[] lchuvToRgb(float hue, float saturation, float lightness) {
        float[] tuple = {
                hue, saturation, lightness
        };

        // saturation -> chroma
        float chroma = tuple[1] * (maxChroma(tuple[2], tuple[0]) / 100.0f);
        float l = tuple[2];
        float h = tuple[0];

        // LCH -> LUV
        float hRad = (float)(h / 360.0 * 2.0 * PI);
        float u = (float)(Math.cos(hRad) * chroma);
        float v = (float)(chroma * Math.sin(hRad));

        // LUV -> XYZ
        if (l == 0.0f) {
            tuple[0] = 0.0f;
            tuple[1] = 0.0f;
            tuple[2] = 0.0f;
        } else {
            // Inverts lightness: for l = 50, varY = 0.569 and Y is its cube, about 0.184.
            float varY = (16.0f + l) / 116.0f;
            float yValue = Math.pow(varY, 3.0) > epsilon
                    ? (float)Math.pow(varY, 3.0)
                    : (varY * 116.0f - 16.0f) / kappa;
            float varU = u / (13.0f * l) + refU;
            float varV = v / (l * 13.0f) + refV;
            float y = yValue * whitePointY;
            // The denominator reduces to -4 times varV, giving x = 9·y·varU / (4·varV).
            float x = 0.0f - 9.0f * y * varU / ((varU - 4.0f) * varV - varU * varV);
            tuple[0] = x;
            tuple[1] = y;
            tuple[2] = (9.0f * y - 15.0f * varV * y - varV * x) / (varV * 3.0f);
        }

        // XYZ -> RGB
        float red = gammaCompress(dot(xyzToRgbMatrix[0], tuple));
        float green = gammaCompress(dot(xyzToRgbMatrix[1], tuple));
        float blue = gammaCompress(dot(xyzToRgbMatrix[2], tuple));
        tuple[0] = red;
        tuple[1] = green;
        tuple[2] = blue;
        return tuple;
    }

    /**
     * Converts RGB to hue, saturation (percent of the maximum chroma) and lightness.
     */
    public static float[] rgbToLchuv(float red, float green, float blue) {
        float[] rgb = {
                red, green, blue
        };
        float[] linear = new float[3];
        linear[0] = gammaExpand(rgb[0]);
        linear[1] = gammaExpand(rgb[1]);
        linear[2] = gammaExpand(rgb[2]);

        // RGB -> XYZ
        float x = dot(rgbToXyzMatrix[0], linear);
        float y = dot(rgbToXyzMatrix[1], linear);
        float z = dot(rgbToXyzMatrix[2], linear);

        // XYZ -> LUV
        float varU = 4.0f * x / (15.0f * y + x + 3.0f * z);
        float varV = 9.0f * y / (x + 15.0f * y + z * 3.0f);
        float yRatio = y / whitePointY;
        // Cube root above epsilon, otherwise the linear segment, where 0.1379 is 16/116. For
        // example, white (Y = 1) gives l = 100.
        float l = (yRatio > epsilon
                ? (float)Math.pow(yRatio, 0.3333333432674408)
                : (float)(7.787 * yRatio + 0.13793103448275862)) * 116.0f - 16.0f;
        float u = 13.0f * l * (varU - refU);
        float v = (varV - refV) * (13.0f * l);

        // LUV -> LCH
        float c = (float)Math.pow(Math.pow(u, 2.0) + Math.pow(v, 2.0), 0.5);
        // Converts atan2 radians to degrees, and the check below moves negative angles into the
        // range 0 to 360.
        float h = (float)((float)Math.atan2(v, u) * 360.0f / 2.0f / PI);
        if (h < 0.0f) {
            h += 360.0f;
        }

        // chroma -> saturation
        float s = c / maxChroma(l, h) * 100.0f;
        rgb[0] = h;
        rgb[1] = s;
        rgb[2] = l;
        return rgb;
    }

    /**
     * Inverse of gammaCompress with its threshold at 0.04045. For example, 0.5 expands to about
     * 0.214.
     */
    private static float gammaExpand(float arg) {
        float r = 0f;
        if (arg > 0.04045) {
            r = (float)Math.pow((0.055f + arg) / 1.055f, 2.4f);
        } else {
            r = (float)(arg / 12.92);
        }
        return r;
    }
}
