package dtv.util.config;

/**
 * An object read from a configuration file: a parent that takes child objects, or a value whose
 * string form is its text.
 */
public interface IConfigObject {
}
