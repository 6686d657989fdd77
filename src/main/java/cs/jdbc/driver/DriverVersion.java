package cs.jdbc.driver;

/**
 * Prints a fixed build banner to standard output when run directly; it reads nothing from the
 * running driver.
 */
public class DriverVersion {

    public static void main(String[] args) {
	System.out.println("Composite JDBC driver version 8.3.0.001/JDK 11.0.7 compiled with -source 8 -target 8/2020-08-07 01:14:18 GMT");
	System.out.println("");
	System.out.println("Confidential property of Example Vendor Corp.");
	System.out.println("Copyright 2020");
	System.out.println("Example Vendor Corp. All rights reserved.");
    }
}
