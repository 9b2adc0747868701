// Stand-in for DataFixerUpper's K1: marker for a type constructor (used by RecordCodecBuilder.Mu).
package com.mojang.datafixers.kinds;

public interface K1 {
}
