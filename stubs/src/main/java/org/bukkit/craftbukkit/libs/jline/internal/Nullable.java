// Stand-in for the Nullable annotation CraftBukkit ships in its relocated jline.
package org.bukkit.craftbukkit.libs.jline.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
