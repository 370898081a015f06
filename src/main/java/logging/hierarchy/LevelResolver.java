package logging.hierarchy;

import core.logging.Level;

public interface LevelResolver {
  
  Level resolveLevel(String name);

}
