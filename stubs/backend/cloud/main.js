// Stand-in for the app's cloud code: the cloud functions the app calls, with the parameter names
// and answer shapes its Java callers read, working on the stored classes; a plain dispatcher that
// publishes the trip messages through the PubNub relay; and driverControl (master key only), which
// moves a trip on as the driver's app would.
const http = require('http');
const crypto = require('crypto');

const M = { useMasterKey: true };
const RELAY = process.env.RELAY_URL || 'http://127.0.0.1:1338';
const DISPATCH_DELAY_MS = Number(process.env.DISPATCH_DELAY_MS || 2000);
const ACTIVE = ['No Respondido', 'En Ruta', 'Abordo', 'En Cola'];
const LOGIN_FIELDS = ['email', 'phone', 'username'];

const define = (name, fn) => Parse.Cloud.define(name, fn);
const q = (cls) => new Parse.Query(cls);
const fail = (body) => { throw new Parse.Error(Parse.Error.SCRIPT_FAILED, typeof body === 'string' ? body : JSON.stringify(body)); };
const me = (req) => req.user || fail({ error: 'invalid session', userMessage: 'Tu sesión no es válida' });
// A bare pointer, so that objects returned to the app do not carry the whole user.
const ptr = (user) => Parse.User.createWithoutData(user.id);
const hex = (n) => crypto.randomBytes(n).toString('hex');
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
const num = (p, a, b) => Number(p[a] !== undefined ? p[a] : p[b]);
const geo = (p) => new Parse.GeoPoint(num(p, 'lat', 'latitude'), num(p, 'lon', 'longitude'));
const latLng = (p) => ({ latitude: num(p, 'lat', 'latitude'), longitude: num(p, 'lon', 'longitude') });
const carClass = (category) => (category === 'eco' ? 'EcoCars' : 'Taxi');
const eta = (km) => `${Math.max(1, Math.ceil((km / 25) * 60))} min`;
const pad = (n) => String(n).padStart(2, '0');
const fmt = (d) => `${d.getFullYear()}/${pad(d.getMonth() + 1)}/${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;

function own(obj, user, write = true) {
  const acl = new Parse.ACL();
  acl.setReadAccess(user.id, true);
  acl.setWriteAccess(user.id, write);
  obj.setACL(acl);
  return obj;
}

const mine = (cls, field, user, id) => (id ? q(cls).equalTo(field, user).equalTo('objectId', String(id)).first(M) : undefined);
const activeTrip = (user) => q('Viajes').equalTo('usuario', user).containedIn('tripStatus', ACTIVE).include('driver').descending('createdAt').first(M);
const carOf = (trip) => (trip.get('carId') ? q(trip.get('carClass')).include('driver').get(trip.get('carId'), M) : undefined);

// Sends a message through the relay the way a PubNub publish call does.
function publish(channel, message) {
  const url = `${RELAY}/publish/pub/sub/0/${encodeURIComponent(channel)}/0/${encodeURIComponent(JSON.stringify(message))}`;
  return new Promise((resolve) => {
    http.get(url, (res) => { res.resume(); res.on('end', resolve); })
      .on('error', (e) => { console.error(`relay: ${e.message}`); resolve(); });
  });
}

// A new session for a user who logs in without a password (sign-up and provider log-in).
async function newSession(user, provider, action = 'login') {
  const sessionToken = `r:${hex(16)}`;
  await Parse.CoreManager.getRESTController().request('POST', 'sessions', {
    sessionToken, restricted: false, user: user.toPointer(),
    createdWith: { action, authProvider: provider || 'password' },
    expiresAt: { __type: 'Date', iso: new Date(Date.now() + 365 * 864e5).toISOString() },
  }, M);
  return sessionToken;
}

async function cityNear(point) {
  let best;
  for (const c of await q('CityFeatures').find(M)) {
    const d = c.get('center').kilometersTo(point);
    if (d <= c.get('radioServicio') && (!best || d < best.d)) best = { c, d };
  }
  return best && best.c;
}

async function fare(city, category, from, to) {
  const t = await q('Tarifas').equalTo('city', city).equalTo('category', category).first(M);
  if (!t) return undefined;
  const km = from.kilometersTo(to);
  const ratio = t.get('dinamica') || 1;
  const base = Math.max(t.get('minima'), t.get('banderazo') + km * t.get('porKm'));
  return { estimatedFare: Math.round(base * ratio), dynamicFareRatio: ratio, distanceKm: Math.round(km * 100) / 100 };
}

function carsNear(category, point, maxKm, exclude = []) {
  const query = q(carClass(category)).equalTo('category', category).equalTo('disponible', true);
  if (exclude.length) query.notContainedIn('objectId', exclude);
  return query.withinKilometers('location', point, maxKm, true).include('driver').find(M);
}

async function userDetails(user) {
  const found = await q('UserDetails').equalTo('user', user).first(M);
  if (found) return found;
  const d = own(new Parse.Object('UserDetails'), user, false);
  d.set({ user, balance: 0 });
  return d.save(null, M);
}

async function freeCar(trip) {
  const car = await carOf(trip);
  if (car) { car.set('disponible', true); await car.save(null, M); }
  return car;
}

async function assign(trip, car) {
  car.set('disponible', false);
  await car.save(null, M);
  trip.set({ tripStatus: 'En Ruta', carClass: car.className, carId: car.id, chofer: car.get('chofer'), driver: car.get('driver') });
  await trip.save(null, M);
}

// The dispatcher: after obtainCar it looks for the nearest free car of the category. When it
// searches again after a driver cancelled, it tells the user (obtainCar's reply told the first time).
async function dispatch(tripId, again) {
  try {
    const trip = await q('Viajes').get(tripId, M);
    const channel = trip.get('usuario').id;
    if (again) await publish(channel, { codeString: 'LOOKING_FOR_DRIVER', data: { message: 'Estamos buscando un conductor cerca de ti', tripId } });
    await sleep(DISPATCH_DELAY_MS);
    await trip.fetch(M);
    if (trip.get('tripStatus') !== 'No Respondido') return;
    const city = await q('CityFeatures').equalTo('city', trip.get('ciudad')).first(M);
    const start = trip.get('startLocation');
    const [car] = await carsNear(trip.get('tipo'), start, city.get('radioServicio'), trip.get('rechazos') || []);
    let code;
    if (!car) code = 'NOT_AVAILABLE_CARS';
    else if (car.get('location').kilometersTo(start) > city.get('maxUserDistance') && !trip.get('skipMaxDistanceFilter')) code = 'OUT_OF_SERVICE_AREA';
    if (code) {
      trip.set('tripStatus', 'Cancelado NR');
      await trip.save(null, M);
      const message = code === 'NOT_AVAILABLE_CARS' ? 'No hay autos disponibles' : 'El auto más cercano está lejos: el viaje tiene un cargo adicional';
      return publish(channel, { codeString: code, data: { message, tripId } });
    }
    await assign(trip, car);
    await publish(channel, { codeString: 'TRIP_ACCEPTED', data: { tripId } });
  } catch (e) {
    console.error(`dispatch ${tripId}: ${e.message}`);
  }
}

// ---- session and account ----

define('signUp', async (req) => {
  const { userData: u = {}, provider, deviceId } = req.params;
  if (!u.username || !u.email || !u.name) fail({ error: 'missing data', userMessage: 'Faltan datos para el registro' });
  if (await q(Parse.User).equalTo('username', String(u.username)).first(M)) fail({ error: 'username taken', userMessage: 'Ya existe una cuenta con este teléfono' });
  if (await q(Parse.User).equalTo('email', String(u.email)).first(M)) fail({ error: 'email taken', userMessage: 'Ya existe una cuenta con este correo' });
  const city = await q('CityFeatures').ascending('createdAt').first(M);
  const user = new Parse.User({
    username: String(u.username), password: hex(12), email: String(u.email), name: u.name, lastName: u.lastName || '',
    phone: String(u.phoneNumber || u.username), type: 'Persona', platform: u.platform || '', provider: provider || '', deviceId: deviceId || '',
  });
  if (city) user.set('city', city.get('city'));
  if (u.facebookId) user.set('facebookId', String(u.facebookId));
  await user.save(null, M);
  await userDetails(user);
  return { sessionToken: await newSession(user, provider, 'signup') };
});

define('logIn', async (req) => {
  const { userData: u = {}, provider } = req.params;
  const user = LOGIN_FIELDS.includes(u.field) && await q(Parse.User).equalTo(u.field, String(u.value)).first(M);
  if (!user) fail({ error: 'user not found', userMessage: 'No encontramos una cuenta con esos datos' });
  return { sessionToken: await newSession(user, provider) };
});

define('checkUserExistence', async (req) => {
  const { field, value } = req.params;
  if (!LOGIN_FIELDS.includes(field)) fail({ error: 'invalid field', userMessage: 'Dato de búsqueda no válido' });
  return { exists: !!(await q(Parse.User).equalTo(field, String(value)).first(M)) };
});

define('userLogIn', async (req) => {
  const { mail, password } = req.params;
  const found = mail && await q(Parse.User).equalTo('email', String(mail).trim()).first(M);
  if (found && password) {
    try {
      const user = await Parse.User.logIn(found.get('username'), String(password));
      return { success: true, data: { sessionToken: user.getSessionToken(), userId: user.id } };
    } catch (e) { /* wrong password */ }
  }
  return { success: false, error: { message: 'Correo o contraseña incorrectos' } };
});

define('getAppVersion', async (req) => {
  const { deviceType = 'android', appVersion = '' } = req.params;
  const row = await q('AppVersion').equalTo('deviceType', deviceType).first(M);
  const current = row ? String(row.get('version')).split('.').map(Number) : [];
  const given = String(appVersion).split('.').map(Number);
  let older = false;
  if (appVersion && !given.some(isNaN)) {
    for (let i = 0; i < current.length; i++) {
      if ((given[i] || 0) !== current[i]) { older = (given[i] || 0) < current[i]; break; }
    }
  }
  return { status: older ? 'update' : 'ok', version: row ? row.get('version') : appVersion };
});

define('sendVerificationCode', async (req) => {
  const user = me(req);
  const { action, phone, code } = req.params;
  if (action === 'send') {
    if (!/^\d{10}$/.test(String(phone))) fail({ error: 'Invalid phone number' });
    const v = new Parse.Object('VerificationCodes');
    v.setACL(new Parse.ACL());
    v.set({ user, phone: String(phone), code: String(crypto.randomInt(1000, 10000)), verificado: false });
    await v.save(null, M);
    console.log(`[sms] to=${phone} code=${v.get('code')}`);
    return { success: true };
  }
  const v = await q('VerificationCodes').equalTo('user', user).descending('createdAt').first(M);
  if (!v || v.get('code') !== String(code)) fail({ error: "The code doesn't match!" });
  v.set('verificado', true);
  await v.save(null, M);
  return { success: true };
});

define('updateUserPhone', async (req) => {
  const user = me(req);
  const phone = String(req.params.phone || '');
  const v = await q('VerificationCodes').equalTo('user', user).equalTo('phone', phone).equalTo('verificado', true).first(M);
  if (!v) fail({ error: 'Phone not verified' });
  if (await q(Parse.User).equalTo('username', phone).notEqualTo('objectId', user.id).first(M)) fail({ message: 'Account already exists for this username.' });
  user.set({ phone, username: phone });
  await user.save(null, M);
  return { success: true };
});

define('crearCodigoUnico', async (req) => {
  const user = me(req);
  const { userDetailsId, invitationCode } = req.params;
  const d = (await mine('UserDetails', 'user', user, userDetailsId)) || (await userDetails(user));
  const code = `${String(user.get('name') || 'GV').slice(0, 3)}${hex(2)}`.toUpperCase();
  d.set('codigoInvitacion', code);
  if (invitationCode) d.set('invitadoCon', String(invitationCode));
  await d.save(null, M);
  return ['exito', code];
});

define('analizarPromoCode', async (req) => {
  const user = me(req);
  const code = String(req.params.codigo || '').trim().toUpperCase();
  const promo = code && await q('PromoCodes').equalTo('codigo', code).first(M);
  if (!promo) return ['no existe', 0];
  if (promo.get('expira') < new Date()) return ['expirado', 0];
  if ((promo.get('usadoPor') || []).includes(user.id)) return ['usado', 0];
  promo.addUnique('usadoPor', user.id);
  await promo.save(null, M);
  const d = await userDetails(user);
  d.increment('balance', promo.get('monto'));
  await d.save(null, M);
  return ['exito', promo.get('monto')];
});

// ---- status ----

async function stackStatus(trip, car) {
  const current = (await q('Viajes').equalTo('carId', car.id).containedIn('tripStatus', ['En Ruta', 'Abordo']).notEqualTo('objectId', trip.id).first(M)) || trip;
  const start = trip.get('startLocation');
  return {
    status: 'trip_on_stack',
    actualTrip: { id: current.id, dropOffLocation: current.get('dropOffLocation') },
    tripOnStack: {
      id: trip.id, category: trip.get('tipo'), pickupAddress: trip.get('pickupAddress'), dropoffAddress: trip.get('dropoffAddress'),
      customerLocation: { lat: start.latitude, lon: start.longitude },
    },
    car: { location: car.get('location'), plates: car.get('placas'), brand: car.get('marca'), model: car.get('modelo'), color: car.get('color'), course: car.get('course') },
    driver: { phoneNumber: car.get('telefono'), name: car.get('chofer'), photo: car.get('driverPhoto') },
  };
}

define('getUserStatus', async (req) => {
  const user = me(req);
  const trip = await activeTrip(user);
  if (trip) {
    const car = await carOf(trip);
    if (trip.get('tripStatus') === 'En Cola' && car) return stackStatus(trip, car);
    return { status: 'viaje', trip, car, driver: trip.get('driver') };
  }
  const rate = await q('Viajes').equalTo('usuario', user).equalTo('tripStatus', 'Terminado').notEqualTo('calificado', true)
    .include('driver').include('paymentDetails').descending('createdAt').first(M);
  if (rate) {
    const card = rate.get('paymentDetails');
    const cardData = card && card.get('fourDigitCard') ? { last4: card.get('fourDigitCard'), brand: card.get('brand') } : undefined;
    return { status: 'calificar', trip: rate, car: await carOf(rate), driver: rate.get('driver'), cardData };
  }
  const debt = await q('CardTransactions').equalTo('user', user).equalTo('pagado', false).include('paymentDet').first(M);
  if (debt) return { status: 'pago', CardTransactions: debt };
  return { status: 'libre' };
});

// ---- map, fares and trip ----

define('getCityFeatures', async () => ({ cityFeaturesArray: await q('CityFeatures').find(M) }));

define('saveGodView', async (req) => {
  const user = me(req);
  const g = own(new Parse.Object('GodView'), user);
  g.set({ user: ptr(user), location: geo(req.params) });
  return { godViewObj: await g.save(null, M) };
});

define('getArrayCars', async (req) => {
  const { category, customerLocation = {}, skipMaxDistanceFilter } = req.params;
  const point = geo(customerLocation);
  const city = await cityNear(point);
  if (!city) return { success: false, error: { code: 'outsideOfServiceArea', message: 'Fuera del área de servicio' } };
  const maxKm = city.get('maxUserDistance');
  const cars = await carsNear(category, point, skipMaxDistanceFilter ? city.get('radioServicio') : maxKm);
  if (!cars.length) return { success: true, data: { nearest: {}, carArray: [] } };
  const km = cars[0].get('location').kilometersTo(point);
  return { success: true, data: { nearest: { time: eta(km), outsideMaxUserDistance: km > maxKm, carId: cars[0].id }, carArray: cars } };
});

define('calculateFare_v2', async (req) => {
  const { startLocation, endLocation, carType } = req.params;
  const start = geo(startLocation || {});
  const city = await cityNear(start);
  const f = city && await fare(city.get('city'), carType, start, geo(endLocation || {}));
  if (!f) return { success: false, error: { message: 'No hay tarifa para esta zona o categoría' } };
  return { success: true, data: f };
});

define('obtainCar', async (req) => {
  const p = req.params;
  if (!req.user) return { success: false, error: { message: 'Tu sesión no es válida', codeString: 'USER_WITHOUT_SESSION' } };
  const user = req.user;
  if (await activeTrip(user)) return { success: true, data: { message: 'Ya tienes un viaje activo', codeString: 'TRIP_ACTIVE' } };
  const start = geo(p.customerLocation || {});
  const city = await cityNear(start);
  if (!city) return { success: false, error: { message: 'Tu ubicación está fuera del área de servicio', codeString: 'CUSTOMER_CITY_NOT_RECOGNIZED' } };
  const pay = p.paymentMethod || {};
  const method = pay.method || 'efectivo';
  const card = method === 'tarjeta' ? await mine('PaymentDetails', 'user', user, pay.paymentDetailsId) : undefined;
  if (method === 'tarjeta' && !card) return { success: false, error: { message: 'No encontramos tu tarjeta', codeString: 'PRECHARGE_UNEXPECTED_FAIL' } };

  const trip = own(new Parse.Object('Viajes'), user);
  trip.set({
    usuario: user, tripStatus: 'No Respondido', tipo: p.category, tipoPago: method, pickupAddress: p.pickupAddress || '',
    startLocation: start, startTime: new Date(), precio: 0, creditoRestado: 0, descuentoPromoTemporal: 0, calificado: false,
    noteToDriver: p.noteToDriver || '', platform: p.platform || '', version: p.version || '', ciudad: city.get('city'),
    skipMaxDistanceFilter: !!p.skipMaxDistanceFilter, dynamicFareMultiplier: Number(p.dynamicFareMultiplier) || 1, rechazos: [],
  });
  if (card) trip.set({ paymentDetails: card, cardId: pay.cardId || card.get('cardId') });
  if (p.dropOffLocation) {
    const f = await fare(city.get('city'), p.category, start, geo(p.dropOffLocation));
    trip.set({ dropOffLocation: latLng(p.dropOffLocation), dropoffAddress: p.dropoffAddress || '', precio: f ? f.estimatedFare : 0 });
  }
  await trip.save(null, M);

  const last = (await q('LastPayMethod').equalTo('user', user).first(M)) || own(new Parse.Object('LastPayMethod'), user);
  last.set({ user, method });
  if (card) last.set('paymentDetails', card); else if (last.has('paymentDetails')) last.unset('paymentDetails');
  await last.save(null, M);

  dispatch(trip.id);
  return { success: true, data: { message: 'Estamos buscando un conductor cerca de ti', codeString: 'LOOKING_FOR_DRIVER', tripId: trip.id } };
});

define('tripUserReject', async (req) => {
  const user = me(req);
  const trip = req.params.id ? await mine('Viajes', 'usuario', user, req.params.id) : await activeTrip(user);
  if (!trip || !ACTIVE.includes(trip.get('tripStatus'))) fail({ error: 'No tienes un viaje activo' });
  await freeCar(trip);
  trip.set({ tripStatus: 'Cancelado', canceladoPor: 'usuario' });
  await trip.save(null, M);
  return { success: true, tripId: trip.id };
});

define('tripPriceReset', async (req) => {
  const user = me(req);
  const { newLocation, tripId, dropoffAddress } = req.params;
  const trip = await mine('Viajes', 'usuario', user, tripId);
  if (!trip || !ACTIVE.includes(trip.get('tripStatus')) || !newLocation) return { success: false, error: { message: 'Viaje no encontrado' } };
  const end = latLng(newLocation);
  const f = await fare(trip.get('ciudad'), trip.get('tipo'), trip.get('startLocation'), geo(end));
  trip.set({ dropOffLocation: end, dropoffAddress: dropoffAddress || '' });
  if (f) trip.set('precio', f.estimatedFare);
  await trip.save(null, M);
  return { success: true, data: { precio: trip.get('precio') } };
});

define('sendHelpAlert', async (req) => {
  const user = me(req);
  const trip = await mine('Viajes', 'usuario', user, req.params.tripId);
  if (!trip || !ACTIVE.includes(trip.get('tripStatus'))) fail({ error: 'Viaje no encontrado' });
  trip.set('panicAlert', { status: 'active', date: new Date().toISOString() });
  await trip.save(null, M);
  console.log(`[panic] trip=${trip.id} user=${user.id}`);
  return 'Succesfully defined';
});

define('liberarViaje', async (req) => {
  const user = me(req);
  const { viajeID, rating, comentario } = req.params;
  const trip = await mine('Viajes', 'usuario', user, viajeID);
  if (!trip || trip.get('tripStatus') !== 'Terminado') return ['no existe'];
  if (trip.get('calificado')) return ['calificado'];
  trip.set({ calificado: true, rating: Number(rating) || 0, comentario: comentario || '' });
  await trip.save(null, M);
  return ['exito'];
});

define('setTripSurvey', async (req) => {
  const user = me(req);
  const { tripId, data = {} } = req.params;
  const s = own(new Parse.Object('TripSurvey'), user, false);
  s.set({ user, tripId: String(tripId || ''), category: data.category || '', reason: data.reason || '' });
  await s.save(null, M);
  return { success: true };
});

define('createReservation', async (req) => {
  const user = me(req);
  const p = req.params;
  const fecha = p.date instanceof Date ? p.date : new Date(p.date && p.date.iso ? p.date.iso : p.date);
  if (isNaN(fecha) || fecha < new Date() || !p.pickupLocation) fail({ error: 'Datos de reservación no válidos' });
  const pay = p.payMethodObj || {};
  const r = own(new Parse.Object('Reservaciones'), user);
  r.set({
    usuario: ptr(user), cancelada: false, activa: true, fecha, tipoCoche: p.category || '', paymentType: pay.method || 'efectivo',
    direccion: p.pickupAddress || '', localizacion: geo(p.pickupLocation), telefono: p.phone || '', comentario: p.comment || '', platform: p.platform || '',
  });
  if (p.dropOffLocation) r.set('dropOffLocation', latLng(p.dropOffLocation));
  if (pay.paymentDetailsId) r.set({ paymentDetailsId: pay.paymentDetailsId, cardId: pay.cardId || '' });
  return r.save(null, M);
});

// ---- history and invoices ----

define('userTripList', async (req) => {
  const user = me(req);
  const trips = await q('Viajes').equalTo('usuario', user).equalTo('tripStatus', 'Terminado').descending('startTime').limit(100).find(M);
  return trips.map((t) => ({ dateFormated: fmt(t.get('startTime')), category: t.get('tipo'), paymentType: t.get('tipoPago'), tripId: t.id }));
});

define('userTripDetails', async (req) => {
  const user = me(req);
  const trip = await mine('Viajes', 'usuario', user, req.params.tripId);
  if (!trip) return { success: false, error: { message: 'Viaje no encontrado' } };
  return { success: true, data: trip };
});

define('generarFactura', async (req) => {
  const user = me(req);
  const p = req.params;
  const trip = await mine('Viajes', 'usuario', user, p.viajeID);
  if (!trip || trip.get('tripStatus') !== 'Terminado') return { success: false, error: { msg: 'El viaje no existe o no ha terminado' } };
  if (await q('Factura').equalTo('viajeID', trip.id).first(M)) return { success: false, error: { msg: 'Este viaje ya fue facturado' } };
  if (!p.rfc || !p.razonSocial || !p.cp) return { success: false, error: { msg: 'Faltan datos de facturación' } };
  const total = trip.get('precio') - trip.get('creditoRestado') + trip.get('descuentoPromoTemporal');
  const folio = `F-${trip.id}`;
  const f = own(new Parse.Object('Factura'), user, false);
  f.set({ viajeID: trip.id, user, folio, total, tipoPago: p.tipoPago || trip.get('tipoPago'), correo: p.correo || user.get('email') });
  for (const k of ['rfc', 'razonSocial', 'calle', 'noExterior', 'noInterior', 'colonia', 'localidad', 'municipio', 'estado', 'cp']) f.set(k, String(p[k] || ''));
  await f.save(null, M);
  console.log(`[mail] to=${f.get('correo')} subject=Factura ${folio}\nRFC ${p.rfc} ${p.razonSocial}: $${total} MXN`);
  return { success: true, data: { msg: `Tu factura ${folio} por $${total} MXN se enviará a ${f.get('correo')}` } };
});

// ---- cards and payments ----

const findCard = (user, brand, last4) => q('PaymentDetails').equalTo('user', user).equalTo('brand', brand).equalTo('fourDigitCard', last4).first(M);

async function addCard(user, brand, last4, extra = {}) {
  last4 = String(last4 || '');
  brand = String(brand || '').toLowerCase();
  if (!/^\d{4}$/.test(last4) || !brand) return { error: 'Los datos de la tarjeta no son válidos' };
  if (await findCard(user, brand, last4)) return { error: 'Esta tarjeta ya está registrada' };
  const cardId = `card_${hex(8)}`;
  const pd = own(new Parse.Object('PaymentDetails'), user);
  pd.set({ user, brand, fourDigitCard: last4, type: 'tarjeta', cardId, default_source: cardId, ...extra });
  return { card: await pd.save(null, M) };
}

// The user's stored card with that brand and last four digits, added when missing.
async function cardFor(user, brand, last4, extra) {
  const card = await findCard(user, String(brand || '').toLowerCase(), String(last4 || ''));
  return card ? { card } : addCard(user, brand, last4, extra);
}

async function payDebts(user, card, tripId) {
  const query = q('CardTransactions').equalTo('user', user).equalTo('pagado', false);
  if (tripId) query.equalTo('tripId', String(tripId));
  const debts = await query.find(M);
  for (const d of debts) d.set({ pagado: true, paymentDet: card, pagadoEn: new Date() });
  await Parse.Object.saveAll(debts, M);
  return debts.length;
}

const luhn = (n) => [...n].reverse().reduce((s, c, i) => s + (i % 2 ? [0, 2, 4, 6, 8, 1, 3, 5, 7, 9][c] : +c), 0) % 10 === 0;

function checkRawCard(p) {
  const number = String(p.number || '');
  const year = Number(p.exp_year) < 100 ? 2000 + Number(p.exp_year) : Number(p.exp_year);
  if (!/^\d{13,19}$/.test(number) || !luhn(number)) return 'Número de tarjeta no válido';
  if (!(new Date(year, Number(p.exp_month)) > new Date())) return 'La tarjeta está vencida';
  if (!/^\d{3,4}$/.test(String(p.cvc || ''))) return 'Código de seguridad no válido';
  return '';
}

define('getCards', async (req) => {
  const user = me(req);
  const rows = await q('PaymentDetails').equalTo('user', user).descending('createdAt').find(M);
  const cards = rows.map((c) => ({ brand: c.get('brand'), last4: c.get('fourDigitCard'), cardId: c.get('cardId'), paymentDetailsId: c.id }));
  return { success: true, cards, data: { cards } };
});

define('createCard', async (req) => {
  const user = me(req);
  const { token = {}, brand, last4 } = req.params;
  const r = await addCard(user, brand, last4, { tokens: token });
  if (r.error) return { success: false, message: r.error };
  return { success: true, message: 'Tarjeta guardada', data: { cardId: r.card.get('cardId'), paymentDetailsId: r.card.id } };
});

define('deleteCard', async (req) => {
  const user = me(req);
  const card = await q('PaymentDetails').equalTo('user', user).equalTo('cardId', String(req.params.cardId || '')).first(M);
  if (!card) return { success: false, message: 'No encontramos la tarjeta' };
  await Parse.Object.destroyAll(await q('LastPayMethod').equalTo('paymentDetails', card).find(M), M);
  await card.destroy(M);
  return { success: true, message: 'Tarjeta eliminada' };
});

define('pendingBalance', async (req) => {
  const user = me(req);
  const { token = {}, brand, last4 } = req.params;
  if (!(await q('CardTransactions').equalTo('user', user).equalTo('pagado', false).first(M))) return { success: false, message: 'No tienes saldo pendiente' };
  const r = await cardFor(user, brand, last4, { tokens: token });
  if (r.error) return { success: false, message: r.error };
  await payDebts(user, r.card);
  return { success: true, message: 'Tu saldo pendiente quedó pagado' };
});

async function rawCard(req, tripId) {
  const user = me(req);
  const p = req.params;
  const problem = checkRawCard(p);
  if (problem) return ['error', problem];
  const r = await cardFor(user, p.tipoTarjeta, String(p.number).slice(-4), { name: p.name || '', postal_code: String(p.postal_code || '') });
  if (r.error) return ['error', r.error];
  if (tripId !== undefined) await payDebts(user, r.card, tripId);
  return ['exito'];
}

define('verificarYGuardarTarjeta', (req) => rawCard(req));
define('verificarCobrarGuardarTarjeta', (req) => rawCard(req, req.params.viajeID || ''));

// ---- content ----

define('productDescription', async () => {
  const p = await q('Productos').equalTo('activo', true).first(M);
  return p ? { success: true, data: { price: p.get('price'), description: p.get('description') } } : { success: false };
});

async function cityUrl(req, key) {
  const city = req.params.userLocation && await cityNear(geo(req.params.userLocation));
  return city && city.get(key) ? { success: true, data: city.get(key) } : { success: false, data: '' };
}
define('getFares', (req) => cityUrl(req, 'faresUrl'));
define('getCityLanding', (req) => cityUrl(req, 'landingUrl'));

define('wizard_user_json', async () => {
  const row = await q('SoporteMenu').first(M);
  return row ? row.get('menu') : {};
});

define('findCirculoiCard', async (req) => {
  const user = me(req);
  const card = await q('CirculoiCards').equalTo('user', user).first(M);
  if (!card) fail({ error: 'No tienes una tarjeta registrada' });
  return card;
});

define('addCirculoiCard', async (req) => {
  const user = me(req);
  const { name, number, month, year } = req.params;
  if (![name, number, month, year].every((v) => String(v || '').trim())) fail({ error: 'Faltan datos de la tarjeta' });
  const card = (await q('CirculoiCards').equalTo('user', user).first(M)) || own(new Parse.Object('CirculoiCards'), user);
  card.set({ user: ptr(user), nombre: String(name).trim(), idCirculoi: String(number).trim(), vence: `${pad(String(month).trim())}/${pad(String(year).trim().slice(-2))}` });
  return card.save(null, M);
});

// ---- the driver's side, for tests (master key only) ----

define('driverControl', async (req) => {
  if (!req.master) fail({ error: 'master key required' });
  const p = req.params;
  const trip = await q('Viajes').get(String(p.tripId || ''), M);
  const userChannel = trip.get('usuario').id;
  let car = await carOf(trip);
  const needCar = () => car || fail({ error: 'the trip has no car' });
  const point = () => (p.lat !== undefined ? new Parse.GeoPoint(Number(p.lat), Number(p.lon)) : undefined);

  switch (p.action) {
    case 'accept': {
      if (!['No Respondido', 'En Cola'].includes(trip.get('tripStatus'))) fail({ error: 'the trip is not waiting for a driver' });
      if (!car) [car] = await carsNear(trip.get('tipo'), trip.get('startLocation'), 1000, trip.get('rechazos') || []);
      await assign(trip, needCar());
      await publish(userChannel, { codeString: 'TRIP_ACCEPTED', data: { tripId: trip.id } });
      break;
    }
    case 'location': {
      const from = needCar().get('location');
      const target = trip.get('tripStatus') === 'Abordo' && trip.get('dropOffLocation') ? geo(trip.get('dropOffLocation')) : trip.get('startLocation');
      const loc = point() || new Parse.GeoPoint((from.latitude + target.latitude) / 2, (from.longitude + target.longitude) / 2);
      car.set('location', loc);
      if (p.course !== undefined) car.set('course', String(p.course));
      await car.save(null, M);
      await publish(trip.id, { messageType: 'location', lat: loc.latitude, lon: loc.longitude });
      break;
    }
    case 'startingTrip': {
      needCar().set('location', trip.get('startLocation'));
      await car.save(null, M);
      trip.set({ tripStatus: 'Abordo', startTime: new Date() });
      await trip.save(null, M);
      await publish(trip.id, { messageType: 'startingTrip' });
      break;
    }
    case 'finishingTrip': {
      const end = p.lat !== undefined ? latLng(p) : trip.get('dropOffLocation') || latLng(needCar().get('location'));
      const f = await fare(trip.get('ciudad'), trip.get('tipo'), trip.get('startLocation'), geo(end));
      const precio = f ? f.estimatedFare : trip.get('precio');
      const details = await q('UserDetails').equalTo('user', trip.get('usuario')).first(M);
      const credit = Math.min((details && details.get('balance')) || 0, precio);
      if (credit) {
        details.increment('balance', -credit);
        await details.save(null, M);
        trip.set('promocion', 'Saldo a favor');
      }
      trip.set({ tripStatus: 'Terminado', endLocationObj: end, endTime: new Date(), precio, creditoRestado: credit });
      await trip.save(null, M);
      if (car) { car.set({ disponible: true, location: geo(end) }); await car.save(null, M); }
      if (trip.get('tipoPago') === 'tarjeta') {
        const t = new Parse.Object('CardTransactions');
        t.setACL(new Parse.ACL({ [userChannel]: { read: true } }));
        t.set({ user: trip.get('usuario'), tripId: trip.id, charge: precio - credit, pagado: !p.chargeFails });
        if (trip.get('paymentDetails')) t.set('paymentDet', trip.get('paymentDetails'));
        await t.save(null, M);
      }
      await publish(trip.id, { messageType: 'finishingTrip' });
      break;
    }
    case 'TRIP_CANCELED_BY_DRIVER': {
      await freeCar(trip);
      if (car) trip.addUnique('rechazos', car.id);
      for (const k of ['carId', 'carClass', 'chofer', 'driver']) trip.unset(k);
      trip.set('tripStatus', 'No Respondido');
      await trip.save(null, M);
      await publish(userChannel, { codeString: 'TRIP_CANCELED_BY_DRIVER', data: { message: 'El conductor canceló el viaje', tripId: trip.id } });
      dispatch(trip.id, true);
      break;
    }
    case 'PANIC_ALERT_ON_PROCESS':
    case 'PANIC_ALERT_FINISHED': {
      const status = p.action === 'PANIC_ALERT_ON_PROCESS' ? 'onProcess' : 'finished';
      trip.set('panicAlert', { ...(trip.get('panicAlert') || {}), status });
      await trip.save(null, M);
      await publish(userChannel, { codeString: p.action, data: { tripId: trip.id } });
      break;
    }
    case 'TRIP_ON_STACK': {
      if (!['No Respondido', 'En Ruta'].includes(trip.get('tripStatus'))) fail({ error: 'the trip cannot be stacked now' });
      if (!car) {
        [car] = await q(carClass(trip.get('tipo'))).equalTo('category', trip.get('tipo')).near('location', trip.get('startLocation')).limit(1).find(M);
        needCar().set('disponible', false);
        await car.save(null, M);
        trip.set({ carClass: car.className, carId: car.id, chofer: car.get('chofer'), driver: car.get('driver') });
      }
      trip.set('tripStatus', 'En Cola');
      await trip.save(null, M);
      await publish(userChannel, { codeString: 'TRIP_ON_STACK', data: { tripId: trip.id } });
      break;
    }
    default:
      fail({ error: `unknown action ${p.action}` });
  }
  await trip.fetch(M);
  return { success: true, tripId: trip.id, tripStatus: trip.get('tripStatus'), carId: trip.get('carId') };
});
