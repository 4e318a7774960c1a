/*
 * Serializable model of one restaurant, holding its identity, location, geonotification texts and
 * settings, opening hours, offered services, payment methods and ordering flags, mostly as plain
 * getters and setters. Identity is the id alone: equals and hashCode both read only id, so two
 * objects with the same id are equal and collide in hash sets even when every other field differs.
 * A few methods derive answers instead of returning a field. isAcceptingOrder turns a null flag
 * into true, and hasService looks up a slug in services_kind. podeFazerPedido and podeChamarGarcom
 * check the features of the Perfil and allow everything when no Perfil is set. getImgUrl builds an
 * image URL sized from the Android Context it receives.
 */
package br.onion.model;

import android.content.Context;

import br.onion.util.OnionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Restaurant implements Serializable {

    /**
     * The class declares its serialization version explicitly as 1L, so Java serialization does
     * not compute one from the class shape; a stream written by an earlier layout is still
     * accepted after fields are added or removed, as long as this value stays the same.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String info;
    private String img;
    private Menu menu;
    private String urlbase;
    private String distance;
    private Perfil perfil;
    private String latitude;
    private String longitude;
    private String geonotification_message_title_on_enter;
    private String geonotification_message_content_on_enter;
    private String geonotification_message_title_on_exit;
    private String geonotification_message_content_on_exit;
    private String created_at;
    private String updated_at;
    private int geonotification_delay_on_enter;
    private boolean geonotification_has_transition_on_exit;
    private float geonotification_radius;
    private boolean porcentagem_garcom;
    /**
     * Boxed so that it can be null when no value was supplied; the getter treats null as true.
     */
    private Boolean isAcceptingOrder;

    private String working_time_str;
    private String endereco;
    /**
     * Only the full constructor initializes this to an empty list; after the no-argument
     * constructor it stays null until setHorarios is called.
     */
    private List<Horario> horarios;
    /**
     * hasService calls contains on this list directly, so it must be set before hasService is used
     * or that call throws NullPointerException.
     */
    private List<ServiceKind> services_kind;
    private String monday_working_time_str;
    private String tuesday_working_time_str;
    private String wednesday_working_time_str;
    private String thursday_working_time_str;
    private String friday_working_time_str;
    private String saturday_working_time_str;
    private String sunday_working_time_str;
    private String telefone;
    private String cidade;
    private ArrayList<FormaPgto> formas_pagamento;
    private String preparation_time_takeout;
    private String delivery_time;

    /**
     * Like accepts_exchange, this Boolean is returned as stored with no default; a null here
     * unboxes to a NullPointerException in any caller that assigns it to a primitive boolean.
     */
    private Boolean make_order;
    private Currency currency;
    private Boolean accepts_exchange;
    private RestaurantTags restaurant_tags;
    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    /**
     * Leaves every field at its Java default: references null, numbers 0, booleans false, and
     * horarios null rather than empty.
     */
    public Restaurant() {
    }

    /**
     * Fills identity, image, coordinates and every geonotification field, but leaves info, menu,
     * distance, perfil, endereco, the hour strings, services, payment methods, currency and tags
     * null until their setters run.
     */
    public Restaurant(Long id, String name, String img, String urlbase, String latitude, String longitude, String geonotification_message_title_on_enter, String geonotification_message_content_on_enter, String geonotification_message_title_on_exit, String geonotification_message_content_on_exit, String created_at, String updated_at, int geonotification_delay_on_enter, boolean geonotification_has_transition_on_exit, float geonotification_radius, Boolean isAcceptingOrder) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.urlbase = urlbase;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geonotification_message_title_on_enter = geonotification_message_title_on_enter;
        this.geonotification_message_content_on_enter = geonotification_message_content_on_enter;
        this.geonotification_message_title_on_exit = geonotification_message_title_on_exit;
        this.geonotification_message_content_on_exit = geonotification_message_content_on_exit;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.geonotification_delay_on_enter = geonotification_delay_on_enter;
        this.geonotification_has_transition_on_exit = geonotification_has_transition_on_exit;
        this.geonotification_radius = geonotification_radius;
        this.isAcceptingOrder = isAcceptingOrder;
        // Starting with an empty list lets callers iterate the opening hours of a restaurant built
        // this way without a null check.
        horarios = new ArrayList<>();
    }

    public Currency getCurrency() {
        return currency;
    }
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Perfil getPerfil() {
        return perfil;
    }

    public void setPerfil(Perfil perfil) {
        this.perfil = perfil;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return this.info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getImg() {
        return this.img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public Menu getMenu() {
        return this.menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public String getUrlbase() {
        return this.urlbase;
    }

    public void setUrlbase(String urlbase) {
        this.urlbase = urlbase;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isPorcentagem_garcom() {
        return porcentagem_garcom;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getGeonotification_message_title_on_exit() {
        return geonotification_message_title_on_exit;
    }

    public void setGeonotification_message_title_on_exit(String geonotification_message_title_on_exit) {
        this.geonotification_message_title_on_exit = geonotification_message_title_on_exit;
    }

    public String getGeonotification_message_content_on_exit() {
        return geonotification_message_content_on_exit;
    }

    public void setGeonotification_message_content_on_exit(String geonotification_message_content_on_exit) {
        this.geonotification_message_content_on_exit = geonotification_message_content_on_exit;
    }

    public String getGeonotification_message_title_on_enter() {
        return geonotification_message_title_on_enter;
    }

    public void setGeonotification_message_title_on_enter(String geonotification_message_title_on_enter) {
        this.geonotification_message_title_on_enter = geonotification_message_title_on_enter;
    }

    public String getGeonotification_message_content_on_enter() {
        return geonotification_message_content_on_enter;
    }

    public void setGeonotification_message_content_on_enter(String geonotification_message_content_on_enter) {
        this.geonotification_message_content_on_enter = geonotification_message_content_on_enter;
    }

    public float getGeonotification_radius() {
        return geonotification_radius;
    }

    public void setGeonotification_radius(float geonotification_radius) {
        this.geonotification_radius = geonotification_radius;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public boolean getGeonotification_has_transition_on_exit() {
        return geonotification_has_transition_on_exit;
    }

    public void setGeonotification_has_transition_on_exit(boolean geonotification_has_transition_on_exit) {
        this.geonotification_has_transition_on_exit = geonotification_has_transition_on_exit;
    }

    public int getGeonotification_delay_on_enter() {
        return geonotification_delay_on_enter;
    }

    public void setGeonotification_delay_on_enter(int geonotification_delay_on_enter) {
        this.geonotification_delay_on_enter = geonotification_delay_on_enter;
    }

    /**
     * A getter with a side effect: a null flag is replaced by true and written back into the field
     * before it is returned. After the first call the field is never null, so toStringRes prints
     * isAcceptingOrder=null before that call and isAcceptingOrder=true after it.
     */
    public Boolean isAcceptingOrder() {
        if (isAcceptingOrder == null) {
            isAcceptingOrder = true;
        }
        return isAcceptingOrder;
    }

    /**
     * Passing null here restores the default, because the next isAcceptingOrder call turns it into
     * true again.
     */
    public void setIsAcceptingOrder(Boolean acceptingOrder) {
        this.isAcceptingOrder = acceptingOrder;
    }

    public String getWorking_time_str() {
        return working_time_str;
    }

    public void setWorking_time_str(String working_time_str) {
        this.working_time_str = working_time_str;
    }

    public String getPreparation_time_takeout() {
        return preparation_time_takeout;
    }

    public void setPreparation_time_takeout(String preparation_time_takeout) {
        this.preparation_time_takeout = preparation_time_takeout;
    }

    public String getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(String delivery_time) {
        this.delivery_time = delivery_time;
    }

    public List<Horario> getHorarios() {
        return horarios;
    }

    public void setHorarios(List<Horario> horarios) {
        this.horarios = horarios;
    }

    public void setPorcentagem_garcom(boolean porcentagem_garcom) {
        this.porcentagem_garcom = porcentagem_garcom;
    }

    public List<ServiceKind> getServices_kind() {
        return services_kind;
    }

    public void setServices_kind(List<ServiceKind> services_kind) {
        this.services_kind = services_kind;
    }

    /**
     * Builds a probe ServiceKind with id 0 and the given slug and asks List.contains, which
     * compares entries with ServiceKind.equals. The answer therefore depends on how that equality
     * treats id and slug; a null services_kind throws NullPointerException.
     */
    public boolean hasService(String slug) {
        ServiceKind serviceKind = new ServiceKind(0, slug);
        return services_kind.contains(serviceKind);
    }

    public String getMonday_working_time_str() {
        return monday_working_time_str;
    }

    public void setMonday_working_time_str(String monday_working_time_str) {
        this.monday_working_time_str = monday_working_time_str;
    }

    public String getTuesday_working_time_str() {
        return tuesday_working_time_str;
    }

    public void setTuesday_working_time_str(String tuesday_working_time_str) {
        this.tuesday_working_time_str = tuesday_working_time_str;
    }

    public String getWednesday_working_time_str() {
        return wednesday_working_time_str;
    }

    public void setWednesday_working_time_str(String wednesday_working_time_str) {
        this.wednesday_working_time_str = wednesday_working_time_str;
    }

    public String getThursday_working_time_str() {
        return thursday_working_time_str;
    }

    public void setThursday_working_time_str(String thursday_working_time_str) {
        this.thursday_working_time_str = thursday_working_time_str;
    }

    public String getFriday_working_time_str() {
        return friday_working_time_str;
    }

    public void setFriday_working_time_str(String friday_working_time_str) {
        this.friday_working_time_str = friday_working_time_str;
    }

    public String getSaturday_working_time_str() {
        return saturday_working_time_str;
    }

    public void setSaturday_working_time_str(String saturday_working_time_str) {
        this.saturday_working_time_str = saturday_working_time_str;
    }

    public String getSunday_working_time_str() {
        return sunday_working_time_str;
    }

    public void setSunday_working_time_str(String sunday_working_time_str) {
        this.sunday_working_time_str = sunday_working_time_str;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public ArrayList<FormaPgto> getFormasPagamento() {
        return formas_pagamento;
    }

    public void setFormasPagamento(ArrayList<FormaPgto> formas_pagamento) {
        this.formas_pagamento = formas_pagamento;
    }

    /**
     * Starts at 0 and adds the hash of id, so the result is the hash of id itself, or 0 when id is
     * null. For example, id 42L gives 42. This matches equals, which also compares only id, so
     * equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Returns false for null or for any non-Restaurant, because instanceof fails on both. Two
     * Restaurants with ids 7 and 7 are equal whatever their names; two Restaurants whose ids are
     * both null are also equal.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Restaurant)) {
            return false;
        }
        Restaurant other = (Restaurant) object;
        // The left clause rejects this-null against other-non-null; the right clause rejects a
        // non-null id that differs from the other id. Only both-null or both-equal ids reach the
        // true return.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, for example br.onion.model.Restaurant[ id=7 ]; toStringRes gives the
        // full field dump.
        return "br.onion.model.Restaurant[ id=" + id + " ]";
    }

    /**
     * Concatenates every field in declaration order and prints nested objects through their own
     * toString. It reads isAcceptingOrder from the field and not through the getter, so a missing
     * flag shows as null here rather than true.
     */
    public String toStringRes() {
        return "Restaurant{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", info='" + info + '\'' +
                ", img='" + img + '\'' +
                ", menu=" + menu +
                ", urlbase='" + urlbase + '\'' +
                ", distance='" + distance + '\'' +
                ", perfil=" + perfil +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", geonotification_message_title_on_enter='" + geonotification_message_title_on_enter + '\'' +
                ", geonotification_message_content_on_enter='" + geonotification_message_content_on_enter + '\'' +
                ", geonotification_message_title_on_exit='" + geonotification_message_title_on_exit + '\'' +
                ", geonotification_message_content_on_exit='" + geonotification_message_content_on_exit + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", geonotification_delay_on_enter=" + geonotification_delay_on_enter +
                ", geonotification_has_transition_on_exit=" + geonotification_has_transition_on_exit +
                ", geonotification_radius=" + geonotification_radius +
                ", porcentagem_garcom=" + porcentagem_garcom +
                ", isAcceptingOrder=" + isAcceptingOrder +
                ", working_time_str='" + working_time_str + '\'' +
                ", endereco='" + endereco + '\'' +
                ", preparation_time_takeout='" + preparation_time_takeout + '\'' +
                ", delivery_time='" + delivery_time + '\'' +
                ", horarios=" + horarios +
                ", services_kind=" + services_kind +
                ", monday_working_time_str='" + monday_working_time_str + '\'' +
                ", tuesday_working_time_str='" + tuesday_working_time_str + '\'' +
                ", wednesday_working_time_str='" + wednesday_working_time_str + '\'' +
                ", thursday_working_time_str='" + thursday_working_time_str + '\'' +
                ", friday_working_time_str='" + friday_working_time_str + '\'' +
                ", saturday_working_time_str='" + saturday_working_time_str + '\'' +
                ", sunday_working_time_str='" + sunday_working_time_str + '\'' +
                ", telefone='" + telefone + '\'' +
                ", cidade='" + cidade + '\'' +
                ", formas_pagamento=" + formas_pagamento +
                ", make_order=" + make_order +
                ", currency=" + currency +
                ", accepts_exchange=" + accepts_exchange +
                ", restaurant_tags=" + restaurant_tags +
                '}';
    }

    /**
     * Without a Perfil, ordering is allowed. With a Perfil, the answer is whether its feature
     * collection contains a Feature built from OnionUtil.FEATURE_PEDIDO, which relies on
     * Feature.equals to match the constant.
     */
    public boolean podeFazerPedido() {
        if (getPerfil() != null) {
            return getPerfil().getFeatures().contains(new Feature(OnionUtil.FEATURE_PEDIDO));
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a Perfil exists and its features include neither FEATURE_PEDIDO nor
     * FEATURE_CHAMARGARCOM. Having the ordering feature alone is enough to allow calling a waiter,
     * and so is having no Perfil at all.
     */
    public boolean podeChamarGarcom() {
        if (getPerfil() != null) {
            if (!getPerfil().getFeatures().contains(new Feature(OnionUtil.FEATURE_PEDIDO))) {
                if (!getPerfil().getFeatures().contains(new Feature(OnionUtil.FEATURE_CHAMARGARCOM))) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * OnionUtil.getImgWidth turns the Context into a pixel width, getUrlImageSize turns that width
     * into a size value, and getUrlImage combines that size with the img field. The same
     * restaurant can therefore yield different URLs on devices with different widths.
     */
    public String getImgUrl(Context context) {
        int px = OnionUtil.getImgWidth(context);
        return OnionUtil.getUrlImage(img, OnionUtil.getUrlImageSize(px));
    }
    public Boolean getMake_order() {
        return make_order;
    }

    public void setMake_order(Boolean make_order) {
        this.make_order = make_order;
    }

    /**
     * Returns the stored Boolean unchanged, so null, true and false are all possible; unlike
     * isAcceptingOrder, null gets no default here.
     */
    public Boolean acceptsExchange() {
        return accepts_exchange;
    }

    public void setAccepts_exchange(Boolean accepts_exchange) {
        this.accepts_exchange = accepts_exchange;
    }

    public RestaurantTags getRestaurant_tags() {
        return restaurant_tags;
    }

    public void setRestaurant_tags(RestaurantTags restaurant_tags) {
        this.restaurant_tags = restaurant_tags;
    }
}
