package app.ecg;

/**
 * Chart constants. One x unit is 0.2 s (one large ECG-paper box), so at 1000 samples/s a sample
 * advances the x axis by 0.005 units and a 50-unit strip holds 10 s.
 */
public class EcgConstants {
    public static final double X_STEP = 0.005;
}
