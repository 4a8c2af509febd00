/**
 * Contract for objects restarted with a language argument; DCChivo implements it.
 */
public interface Restartable {
   void restart(int language);
}
