// Stand-in for ILOG JViews Diagrammer, which can't be had here: see README.
package ilog.views.sdm;

public class IlvSDMException extends Exception {

    public IlvSDMException(String message, Throwable cause) {
        super(message, cause);
    }
}
