package contexts;

/** The context a structure is created in. */
public interface ExecutionContext {}
