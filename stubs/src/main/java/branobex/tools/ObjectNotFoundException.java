// Stand-in for the host application's "object not found" exception; not the real host.
package branobex.tools;

public class ObjectNotFoundException extends GeneralException {

    public ObjectNotFoundException(Message message) {
        super(message.toString());
    }
}
