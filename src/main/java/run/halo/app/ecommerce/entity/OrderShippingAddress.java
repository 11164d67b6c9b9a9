/*
 * Holds a shipping address as an immutable value, stored in the order's JSON column.
 */
package run.halo.app.ecommerce.entity;

/**
 * The shipping address copied onto an order, stored as JSON.
 */
public record OrderShippingAddress(
    String firstName,
    String lastName,
    String contactPhone,
    String provinceCode,
    String cityCode,
    String districtCode,
    String streetAddress,
    String postalCode
) {
    /**
     * Copies all eight fields by position. They are all Strings, so swapped arguments would still
     * compile.
     */
    public static OrderShippingAddress from(UserAddress address) {
        return new OrderShippingAddress(address.getFirstName(), address.getLastName(),
            address.getContactPhone(), address.getProvinceCode(), address.getCityCode(),
            address.getDistrictCode(), address.getStreetAddress(), address.getPostalCode());
    }
}
