/*
 * Static float conversions between metric and imperial length, weight, temperature and volume,
 * plus rounding to one decimal place, driven by the public factor fields.
 */
package com.sellevan.pregnancy.other;

public class Converter {
    public static float k=2.20462F;
    public static int k_ft=12;
    public static float k_in=2.54F;

    public static float cmToIn(float cm){return cm/k_in;}
    public static float inToCm(float in){return in*k_in;}
    public static float kgToLb(float kg){return kg*k;}
    public static float lbToKg(float lb){return lb/k;}
    public static float celToFar(float cel){return cel*1.8F+32;}
    public static float farToCel(float far){return 5F/9F*(far-32);}
    public static float round1 (float value)
    {
        int a = 10;
        // Scales by 10, rounds to the nearest int and divides back: 36.64 becomes 366.4, rounds to
        // 366 and returns 36.6.
        value = (float) Math.round (value * a) / a;
        return (value);    }

    public static float mlTofl(float ml){return ml/30;}
    public static float flToml(float fl){return fl*30;}

}
