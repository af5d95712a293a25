package app.text;

/**
 * Base of the string helper facades.
 */
public class BaseStringOps {
}
