package encodingconfig;

/**
 * Registers a set of encoders on a registry.
 */
public interface EncoderConfigurator {
    void configure(EncoderRegistry<?> registry);
}
