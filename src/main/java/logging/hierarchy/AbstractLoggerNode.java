package logging.hierarchy;

public abstract class AbstractLoggerNode {

  protected AbstractLoggerNode() {
  }

}
