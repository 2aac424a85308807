package net.milalin.object;

/**
 * Attachment information
 * 
 */
public class AttachInfo {
    // attachment TObject
    TObject tobject;
    // attachment object count
    int count;

    public AttachInfo(TObject tobject, int count) {
        this.tobject = tobject;
        this.count = count;
    }

}
