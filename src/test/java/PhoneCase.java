import org.junit.After;

/** A test case that starts the MIDlet on a Phone, and ends it after each test. */
abstract class PhoneCase {

  Phone phone;

  @After
  public void end() {
    if (phone != null) {
      phone.end();
    }
  }
}
