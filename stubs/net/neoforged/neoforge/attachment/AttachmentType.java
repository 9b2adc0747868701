// Stand-in for NeoForge's AttachmentType: skeleton, members added as the mod calls them.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
