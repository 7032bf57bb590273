package nl.zalrerio.game;

/**
 * The engine's name for the logger of {@link nl.zalrerio.common.Log}.
 */
public class Log extends nl.zalrerio.common.Log {
}
