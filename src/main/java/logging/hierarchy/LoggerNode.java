package logging.hierarchy;

import java.util.Hashtable;

import core.logging.Logger;

public class LoggerNode extends AbstractLoggerNode {
  
  private Logger logger;

  private LoggerNode parent = null;
  
  public LoggerNode(String name, Logger logger) {
    super();
    // a child table is allocated but never kept
    new Hashtable<String, LoggerNode>(17);
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public LoggerNode getParent() {
    return parent;
  }
  
}
