/*
 * Stand-in for org.tensorflow:tensorflow-lite-gpu-api (served only from Google's Maven
 * repository, not Maven Central). tensorflow-lite-gpu's GpuDelegate.Options extends this
 * class and GpuDelegate reads the options through the getters below, so this holds the
 * option values the app sets and hands them to the real delegate unchanged.
 */
package org.tensorflow.lite.gpu;

public class GpuDelegateFactory {

    public static class Options {
        public static final int INFERENCE_PREFERENCE_FAST_SINGLE_ANSWER = 0;
        public static final int INFERENCE_PREFERENCE_SUSTAINED_SPEED = 1;

        public enum GpuBackend {
            UNSET(0), OPENCL(1), OPENGL(2);

            private final int value;

            GpuBackend(int value) { this.value = value; }

            public int value() { return value; }
        }

        private boolean precisionLossAllowed = true;
        private boolean quantizedModelsAllowed = true;
        private int inferencePreference = INFERENCE_PREFERENCE_FAST_SINGLE_ANSWER;
        private String serializationDir = null;
        private String modelToken = null;
        private GpuBackend forceBackend = GpuBackend.UNSET;

        public Options() {}

        public Options setPrecisionLossAllowed(boolean allowed) { precisionLossAllowed = allowed; return this; }

        public Options setQuantizedModelsAllowed(boolean allowed) { quantizedModelsAllowed = allowed; return this; }

        public Options setInferencePreference(int preference) { inferencePreference = preference; return this; }

        public Options setSerializationParams(String dir, String token) {
            serializationDir = dir;
            modelToken = token;
            return this;
        }

        public Options setForceBackend(GpuBackend backend) { forceBackend = backend; return this; }

        public boolean isPrecisionLossAllowed() { return precisionLossAllowed; }

        public boolean areQuantizedModelsAllowed() { return quantizedModelsAllowed; }

        public int getInferencePreference() { return inferencePreference; }

        public String getSerializationDir() { return serializationDir; }

        public String getModelToken() { return modelToken; }

        public GpuBackend getForceBackend() { return forceBackend; }
    }
}
