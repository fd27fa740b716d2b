package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

// TInvariant

@NonNullByDefault
public interface TInvariant extends TGuard {}
