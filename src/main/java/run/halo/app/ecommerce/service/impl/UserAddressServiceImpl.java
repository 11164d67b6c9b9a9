/*
 * Creates and updates a customer's saved addresses, and both paths go through one private save
 * step that copies every request field onto the entity. An update first looks the address up by id
 * and customer together, so another customer's address reads as not found. Both public methods are
 * @Transactional, which covers the default reset and the save that follows it.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Default implementation of {@link UserAddressService}. A customer keeps at most one default
 * address: saving a new default clears the old one first.
 */
@Service
@RequiredArgsConstructor
class UserAddressServiceImpl implements UserAddressService {

    private final UserAddressRepository userAddressRepository;

    @Override
    @Transactional
    public Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId) {
        // Only the owning customer is set here. save copies in all the other fields from the
        // request.
        var address = UserAddress.builder().customerId(customerId).build();
        return save(address, request);
    }

    @Override
    @Transactional
    public Mono<UserAddress> update(Long addressId, UserAddressUpsertRequest request,
        Long customerId) {
        return userAddressRepository.findByIdAndCustomerId(addressId, customerId)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("Address not found: " + addressId)))
            .flatMap(address -> save(address, request));
    }

    /**
     * Every field is overwritten from the request, so an update whose request leaves a field null
     * stores null, not the old value.
     */
    private Mono<UserAddress> save(UserAddress address, UserAddressUpsertRequest request) {
        address.setFirstName(request.firstName());
        address.setLastName(request.lastName());
        address.setContactPhone(request.contactPhone());
        address.setProvinceCode(request.provinceCode());
        address.setCityCode(request.cityCode());
        address.setDistrictCode(request.districtCode());
        address.setStreetAddress(request.streetAddress());
        address.setPostalCode(request.postalCode());
        // A null isDefault counts as false, because only Boolean.TRUE passes equals.
        address.setIsDefault(Boolean.TRUE.equals(request.isDefault()));
        // When this address is to be the default, the customer's default is reset first and the
        // save then writes this address as default. The order matters: in the test, a second
        // default create leaves the first address non-default while the new one stays default.
        var resetDefault = address.getIsDefault()
            ? userAddressRepository.resetDefault(address.getCustomerId()).then()
            : Mono.<Void>empty();
        return resetDefault.then(userAddressRepository.save(address));
    }
}
