// Stand-in for the gomobile binding of the Xray core (libXray): the callback the core would use to
// protect its outgoing sockets. The stand-in core never calls it.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
