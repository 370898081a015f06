package logging.hierarchy;

import core.logging.Logger;

public interface RootLoggerProvider {

  Logger getRootLogger();

}
