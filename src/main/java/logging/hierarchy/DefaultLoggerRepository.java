package logging.hierarchy;

import java.util.Hashtable;

import core.logging.Level;
import core.logging.Logger;

public enum DefaultLoggerRepository implements RootLoggerProvider, LevelResolver {

  INSTANCE;

  private LoggerNode root;

  private Hashtable<String, LoggerNode> loggers;

  DefaultLoggerRepository() {
    loggers = new Hashtable<String, LoggerNode>(43);
    Logger rootLogger = new Logger("", this);
    rootLogger.setLevel(Level.DEBUG);
    root = new LoggerNode("", rootLogger);
  }

  @Override
  public Logger getRootLogger() {
    return root.getLogger();
  }

  @Override
  public Level resolveLevel(String name) {
    Level level = null;
    
    LoggerNode parentNode = loggers.getOrDefault(name, root);
    while (level == null && parentNode != null) {
      level = parentNode.getLogger().getLevel();
      parentNode = parentNode.getParent();
    }
    
    return level;
  }

}
