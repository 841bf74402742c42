/*
 * Response carrying one Term as user, readable either through the public field or through the
 * getter and setter pair.
 */
package jp.solnono.rimsdao.model.user;

import com.google.gson.annotations.Expose;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseResponse;

public class RUserResponse extends RBaseResponse{
    @Expose
    public Term user;

    public Term getUser() {
        return user;
    }

    public void setUser(Term user) {
        this.user = user;
    }
}
