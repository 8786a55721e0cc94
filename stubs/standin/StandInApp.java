// Stand-in for the user's application that LAX launches: it prints the
// arguments it gets and one property of its .lax file.
package standin;

public class StandInApp {
	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			System.out.println("arg[" + i + "]: " + args[i]);
		}
		System.out.println("LAX.application.name: " + System.getProperty("LAX.application.name"));
	}
}
