// Stand-in for the host application's comment on an approval; not the real host.
package branobex.object;

public class Comment {
    private final String comment;
    private final String author;

    public Comment(String comment, String author) {
        this.comment = comment;
        this.author = author;
    }

    public String getComment() {
        return comment;
    }
}
