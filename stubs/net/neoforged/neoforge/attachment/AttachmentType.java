// Stand-in for NeoForge's AttachmentType: a type key for data attached to entities and chunks (the values live in the holder's map).
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
