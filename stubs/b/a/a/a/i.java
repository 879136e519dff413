package b.a.a.a;

/**
 * Stand-in for the crash-reporting framework's kit type, which no registry serves. A kit is what
 * the framework's start (c_2.a) is handed.
 */
public interface i {
}
