/*
 * Holds a user profile and keeps one current user for the whole process in a static field.
 * saveCurrentUser sets that field, tags crash reports with the user's id, email and name, and
 * inserts or updates the row through UserDAO. getInstance answers from the field, then from the
 * local database by the logged-in id. Only when both lack an email does it request the profile
 * from the server, whose callback later parses and saves it. A caller can therefore get a stale or
 * null user and see the fresh one only after that request completes.
 */
package br.onion.model;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import br.onion.data.UserDAO;
import br.onion.manager.UserLogin;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.List;

public class User {
  private int id;
  private String name;
  private String email;
  private String phone;
  private String country_code;
  private String birthday;
  private String gender;
  private List<Address> addresses;
  private String user_code;
  /**
   * Current user shared by every caller; getInstance treats it as loaded only when its email is
   * non-null.
   */
  private static User instance;

  public User(int id, String name, String email, String phone, String country_code, String birthday, String gender){
    this.id = id;
    this.name = name;
    this.email = email;
    this.phone = phone;
    this.country_code = country_code;
    this.birthday = birthday;
    this.gender = gender;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getBirthday() {
    return birthday;
  }

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public List<Address> getAddresses() {
    return addresses;
  }

  public void setAddresses(List<Address> addresses) {
    this.addresses = addresses;
  }

  public String getUser_code() {
    return user_code;
  }

  public void setUser_code(String user_code) {
    this.user_code = user_code;
  }

  /**
   * The static field changes before the database write, so readers see the new user even if the
   * DAO call fails.
   */
  public static void saveCurrentUser(User user, Context context) {
    instance = user;
    Crashlytics.setUserIdentifier(user.getId()+"");
    Crashlytics.setUserEmail(user.getEmail());
    Crashlytics.setUserName(user.getName());
    UserDAO dataSource = new UserDAO(context);
    dataSource.open();
    // Looks the id up first so an existing row is updated rather than a second one created.
    if (dataSource.searchUserById(user.getId()) != null) {
      dataSource.updateUser(user);
    } else {
      dataSource.createUser(user);
    }
    dataSource.close();
  }

  public static User getInstance(final Context context) {
    if (instance != null && instance.getEmail() != null) {
      return instance;
    }

    UserDAO dataSource = new UserDAO(context);

    dataSource.open();
    // Overwrites the cached value, with null when no row matches the stored user id.
    instance = dataSource.searchUserById(UserLogin.getInstance().getUserID(context));
    dataSource.close();
    // The fetch runs only for a positive stored id, meaning someone is logged in; otherwise the
    // database result is returned as is.
    if (UserLogin.getInstance().getUserID(context) > 0 && (instance == null || instance.getEmail() == null)) {
      INetworkResult result = new INetworkResult() {
        public void notifySuccess(String requestResult) {
          Log.e("RESPONSE NETWORK", requestResult + "");
          try {
            // Replaces the shared user and persists it; if parsing throws, instance keeps its
            // earlier value and a short toast is shown.
            instance = new Gson().fromJson(requestResult, User.class);

            saveCurrentUser(instance,context);

          } catch (Exception e){
            Toast.makeText(context, "Ops, encontramos um problema :(", Toast.LENGTH_SHORT).show();
          }

        }

        @Override
        public void notifyError(VolleyError error) {
          Toast.makeText(context, "Ops, encontramos um problema :(", Toast.LENGTH_SHORT).show();
        }
      };

      String url = OnionUtil.BASE_LARAVEL_URL+"user?user_id="+UserLogin.getInstance().getUserID(context);

      // No params are passed, but the GET overload still appends the device and user fields after
      // the user_id query.
      UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(context, result, url, null);
    }

    // Returns before the request above finishes, so this may be null or lack an email on this
    // call.
    return instance;
  }

  public String getCountry_code() {
    return country_code;
  }

  public void setCountry_code(String country_code) {
    this.country_code = country_code;
  }
}
